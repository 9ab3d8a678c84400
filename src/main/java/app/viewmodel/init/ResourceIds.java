/*
 * Holds a single view id as a compile-time integer constant.
 */
package app.viewmodel.init;

public abstract class ResourceIds{
   public static final int viewId = 2131297137;
}
