/*
 * A Path that carries four flags for the kinds of segments it holds (move, line, arc, cubic) and
 * an optional list of allowed ids. Callers set the flags; reset and rewind clear the flags and the
 * id list; and each addPath merges in the flags and ids of a TrackedPath source.
 */
package app.text;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

public class TrackedPath extends Path {

    /**
     * Null or empty lists are ignored, so the stored list is created only when there is something
     * to put in it; duplicates are kept.
     */
    public void addIds(ArrayList<Integer> idsList) {
        if (idsList != null && idsList.size() > 0)
        {
            if (allowedIds == null)
                allowedIds = new ArrayList<Integer>();
            allowedIds.addAll(idsList);
        }
    }

	//
	// public methods
	//

	public TrackedPath() {
		super();
		// Copying from another path copies its geometry, but flags and ids start cleared even if
		// the source is a TrackedPath.
		resetFlags();
	}

	public TrackedPath(Path src) {
		super(src);
		resetFlags();
	}

	public boolean getHasMoveTo() { return hasMoveTo; }

	public boolean getHasLineTo() { return hasLineTo; }

	public boolean getHasCubic() { return hasCubic; }

	public boolean getHasArc() { return hasArc; }

	// without an id list every id is allowed
	public boolean isIdAllowed(int id) {
		// A null list allows every id, for example isIdAllowed(7) is true; once ids are added,
		// only listed ids pass.
		return allowedIds == null ? true : allowedIds.contains(id);
	}

	public void setHasMoveTo(boolean newVal) { hasMoveTo = newVal; }

	public void setHasLineTo(boolean newVal) { hasLineTo = newVal; }

	public void setHasCubic(boolean newVal) { hasCubic = newVal; }

	public void setHasArc(boolean newVal) { hasArc = newVal; }

	public boolean hasAnyFlag() { return hasMoveTo || hasLineTo || hasArc || hasCubic; }

	@Override
	public void reset() {
		super.reset();
		// Clears the ids as well as the flags, so after a reset every id is allowed again.
		resetFlags();
	}

	@Override
	public void rewind() {
		super.rewind();
		resetFlags();
	}

	@Override
	public void addPath(Path src) {
		super.addPath(src);
		// Flags are only ever switched on here, never off, so after adding paths they show every
		// segment kind seen in any of them.
		copyFlags(src);
	}

	@Override
	public void addPath(Path src, Matrix m) {
		super.addPath(src, m);
		copyFlags(src);
	}

	@Override
	public void addPath(Path src, float dx, float dy) {
		super.addPath(src, dx, dy);
		copyFlags(src);
	}

	//
	// protected and private fields and methods
	//

	protected ArrayList<Integer> allowedIds;

	private boolean hasMoveTo, hasLineTo, hasArc, hasCubic;

	private void resetFlags() {
		hasMoveTo = hasLineTo = hasArc = hasCubic = false;
		allowedIds = null;
	}

	private void copyFlags(Path src) {
		// A plain Path source contributes no flags and no ids.
		if (src instanceof TrackedPath) {
			TrackedPath trackedSrc = (TrackedPath) src;
			if (trackedSrc.getHasMoveTo())
				setHasMoveTo(true);
			if (trackedSrc.getHasLineTo())
				setHasLineTo(true);
			if (trackedSrc.getHasArc())
				setHasArc(true);
			if (trackedSrc.getHasCubic())
				setHasCubic(true);
			// Merging ids can narrow access: if this path has no list (every id allowed) and the
			// source allows only [3], then afterwards isIdAllowed(5) changes from true to false.
			if (trackedSrc.allowedIds != null)
				addIds(trackedSrc.allowedIds);
		}
	}
}
