// Stand-in for the TapTap login SDK's entry class (com.taptap.sdk.TapTapSdk), which the forum looks up by name
// (ForumConstants.TapTapSDKPkgName) to learn whether the login SDK is present.
package com.taptap.sdk;

public class TapTapSdk {
}
