package com.renvolia.framework.model.okhttp3;

/**
 * The feed base of the current feeds; loading, caching and scheduling are those of
 * com.renvolia.framework.model.Feed, which already loads over OkHttp.
 */
public class Feed extends com.renvolia.framework.model.Feed {
}
