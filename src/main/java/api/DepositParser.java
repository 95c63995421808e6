/*
 * Implements ApiParser with a parse that ignores both of its arguments and always returns true.
 */
package api;

import android.content.Context;

public class DepositParser implements ApiParser {
	protected Context _context;

	public DepositParser(final Context context) {
		_context = context;
	}

	@Override
	public Boolean parse(final String tag, final String jsonstring) {
		return true;
	}
}
