/*
 * Declares an empty public final class with no members.
 */
package com.dorrelin.app;

public final class UpdateManifest$$ExternalSyntheticBackport0 {}
