// Stand-in for the obfuscated start hook unnamed.u5104 that BaseActivity.onCreate calls first.
// Its real content is hidden and is not decoded here, so the hook does nothing.
package unnamed;

import android.app.Activity;

/**
 * Obfuscated start hook: does nothing.
 */
public final class u5104 {
	private u5104() {
	}

	public static void 三(Activity activity) {
	}
}
