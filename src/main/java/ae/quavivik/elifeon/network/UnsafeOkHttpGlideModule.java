package ae.quavivik.elifeon.network;

import glide.BaseGlideModule;

/**
 * Adds nothing to BaseGlideModule, so all behaviour is inherited.
 */
public class UnsafeOkHttpGlideModule extends BaseGlideModule
{
}
