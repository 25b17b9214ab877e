package mobileApp.codegreen.app;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type. GlideRequests copies any other options onto a new instance, so
 * its stored default options are always of this type.
 */
public final class GlideOptions extends RequestOptions {
}
