// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric), which no registry serves: the type Fabric.with takes.
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit, which declares abstract methods.
 */
public abstract class Kit<Result> {
}
