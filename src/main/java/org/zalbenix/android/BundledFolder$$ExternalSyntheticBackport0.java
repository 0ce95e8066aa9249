/*
 * An empty final class with no fields, methods or behavior.
 */
package org.zalbenix.android;

public final class BundledFolder$$ExternalSyntheticBackport0 {}
