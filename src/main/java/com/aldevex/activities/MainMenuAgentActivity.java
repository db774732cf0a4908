package com.aldevex.activities;

/**
 * The main menu shown to agents (and to every user of agent-only installs); the buttons for the
 * "agent" role are picked by MainMenuActivity.updateMenuForRole.
 */
public class MainMenuAgentActivity extends MainMenuActivity
{
}
