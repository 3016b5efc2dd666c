package ae.quavivik.elifeon.network;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds nothing to AppGlideModule, so all behaviour is inherited.
 */
public class UnsafeOkHttpGlideModule extends AppGlideModule
{
}
