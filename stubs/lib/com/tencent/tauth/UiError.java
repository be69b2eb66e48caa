// Stand-in for the QQ sign-in SDK (an outside service): a sign-in error (never raised, nothing signs in).
package com.tencent.tauth;

public class UiError {
}
