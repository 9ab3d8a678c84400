/*
 * Estimates how many pixels a scrollable view can still scroll toward its top or bottom edge. A
 * ScrollView's distance comes straight from its scroll offset and content height. List and
 * recycler views extrapolate: the edge child's height is multiplied by the number of items beyond
 * it, and that child's partial offset is added. This assumes uniform item heights. Null and any
 * other view type give 0.
 */
package app.scroll;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class  ScrollEdgeCalculator {
    public int distanceToEdge(final View toCheck, final boolean top) {
        int ret = 0;
        if (toCheck == null) {
            return 0;
        }
        // Handle scroll view
        else if (toCheck instanceof ScrollView) {
            if (top) {
                ret = toCheck.getScrollY();
            } else {
                final ScrollView scrollView = (ScrollView) toCheck;
                // The child's bottom is in content coordinates and the viewport's bottom is height
                // plus scrollY. For example, bottom 2000, height 800 and scrollY 1000 leave 200.
                ret = scrollView.getChildAt(0).getBottom() -
                        (scrollView.getHeight() + scrollView.getScrollY());
            }
        }
        // Handle list view
        else if (toCheck instanceof ListView) {
            final ListView listView = (ListView) toCheck;
            // With no laid-out children there is nothing to measure, so the result stays 0 even if
            // the adapter holds items.
            if (listView.getChildCount() > 0) {
                final ListAdapter adapter = listView.getAdapter();
                if (adapter == null) {
                    return 0;
                }
                final View edgeChild;
                if (top) {
                    edgeChild = listView.getChildAt(0);
                    // For example, first visible position 3, child height 100 and child top -40
                    // give 300 + 40 = 340.
                    ret = listView.getFirstVisiblePosition() * edgeChild.getHeight()
                            - edgeChild.getTop();
                } else {
                    edgeChild = listView.getChildAt(listView.getChildCount() - 1);
                    // Example: 10 items, last visible 6, height 100 gives 300 plus the last
                    // child's overhang. Child bottoms are in the list's own coordinates, so the
                    // overhang is measured against the list's height.
                    ret = ((adapter.getCount() - listView.getLastVisiblePosition() - 1) *
                            edgeChild.getHeight()) + edgeChild.getBottom() -
                            listView.getHeight();
                }
            }
        }
        // Handle recycler view
        else if (toCheck instanceof RecyclerView) {
            final RecyclerView recycler = (RecyclerView) toCheck;
            if (recycler.getChildCount() > 0) {
                final RecyclerView.LayoutManager lm = recycler.getLayoutManager();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter == null) {
                    return 0;
                }
                final View edgeChild;
                if (top) {
                    edgeChild = recycler.getChildAt(0);
                    // The same extrapolation uses decorated sizes, so item decoration insets count
                    // toward each item's height and edge.
                    ret = (recycler.getChildLayoutPosition(edgeChild) * lm.getDecoratedMeasuredHeight(edgeChild))
                            - lm.getDecoratedTop(edgeChild);
                } else {
                    edgeChild = recycler.getChildAt(recycler.getChildCount() - 1);
                    ret = ((adapter.getItemCount() - recycler.getChildLayoutPosition(edgeChild) - 1) * lm.getDecoratedMeasuredHeight(edgeChild))
                            + lm.getDecoratedBottom(edgeChild) -
                            recycler.getHeight();
                }
            }
        }
        return ret;
    }
}
