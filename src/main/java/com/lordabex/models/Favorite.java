package com.lordabex.models;

/**
 * A favorite, sent in a list by SendModels.FavoriteSend. No caller reads or sets its fields, so
 * it carries none.
 */
public class Favorite {
}
