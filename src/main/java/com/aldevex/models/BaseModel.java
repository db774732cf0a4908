package com.aldevex.models;

/**
 * Common type of the models the JSON and XML stream parsers return, so one parser interface can
 * hand back any of them.
 */
public abstract class BaseModel {
}
