package com.pelrorio.adman.view;

/**
 * Which layout a view factory builds.
 */
public enum AdmanLayoutType {
    PORTRAIT,
    LANDSCAPE,
    VOICE
}
