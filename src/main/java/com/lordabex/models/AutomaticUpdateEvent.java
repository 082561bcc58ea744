package com.lordabex.models;

/**
 * One automatic status update event, sent in a list by SendModels.SendAutomaticUpdateEvent. No
 * caller reads or sets its fields, so it carries none.
 */
public class AutomaticUpdateEvent {
}
