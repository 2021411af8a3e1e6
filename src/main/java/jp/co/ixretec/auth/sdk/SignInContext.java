package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/**
 * End-user request context Ixretec evaluates during sign-in.
 *
 * <p>Pass the end user's real IP and User-Agent — not your server's.
 *
 * @param ipAddress the real public client IP
 * @param userAgent the browser User-Agent
 */
public record SignInContext(@Nullable String ipAddress, @Nullable String userAgent) {}
