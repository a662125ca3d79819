package unnamed;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Calls doClick once per click; a second click in the same frame is dropped.
 */
public abstract class ClickListener extends DebouncingOnClickListener {
}
