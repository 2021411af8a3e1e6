@NullMarked
package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.NullMarked;
