package com.aldevex.activities;

/**
 * "Learn more" from the main menu: the about screen of the app and its brand.
 */
public class LearnMoreActivity extends InfoActivity
{
}
