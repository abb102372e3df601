/*
 * Chooses a view type for each position from the list host's shared counters. It also updates the
 * host's running maximum of visible items, which a visible count of zero resets.
 */
package com.htc.lib1.popup.widget;

class ItemViewTypeResolver implements ItemViewTypeProvider {
    final ListHost holder;

    ItemViewTypeResolver(ListHost holder) {
        this.holder = holder;
    }

    @Override
    public int getItemViewType(int position) {
        int i = 0;
        if (this.holder.visibleCount == 0) {
            this.holder.maxVisibleCount = 0;
        } else {
            this.holder.maxVisibleCount = this.holder.maxVisibleCount > this.holder.visibleCount ? this.holder.maxVisibleCount : this.holder.visibleCount;
        }
        // When currentPosition is below markedPosition, the limit is one less, e.g. current 4 and
        // marked 6 give 3.
        int limit = this.holder.currentPosition >= this.holder.markedPosition ? this.holder.currentPosition : this.holder.currentPosition - 1;
        // type 0 only for the marked position once at least three items were counted
        if (this.holder.maxVisibleCount < 3 || position != this.holder.markedPosition || position == limit) {
            i = 1;
        }
        return i;
    }
}
