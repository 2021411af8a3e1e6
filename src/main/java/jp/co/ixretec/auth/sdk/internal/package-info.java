@NullMarked
package jp.co.ixretec.auth.sdk.internal;

import org.jspecify.annotations.NullMarked;
