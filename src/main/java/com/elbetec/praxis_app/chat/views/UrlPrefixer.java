/*
 * This is the map step in the attachment download pipeline; it makes a Result's "url" entry
 * absolute.
 */
package com.elbetec.praxis_app.chat.views;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.Function;

// Prepends the API base URL to relative attachment URLs
public final class UrlPrefixer implements Function<Result, Result> {
  public static final UrlPrefixer INSTANCE = new UrlPrefixer();

  private UrlPrefixer() {
  }

  @Override
  public final Result apply(Result input) {
    String url = (String)input.get("url");
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      input.put("url", AppHelper.getString("api_base_url") + url);
    }

    return input;
  }
}
