/*
 * Orders HUXUTIL.SncTag values for sorting: null sorts before any tag, and other tags rank by
 * ascending tagId.
 */
package com.htc.android.mail.huxservice;

import java.util.Comparator;

final class EndpointComparator implements Comparator {

    @Override
    public int compare(Object object1, Object object2) {
        // The casts throw ClassCastException if either argument is not an SncTag.
        return compareEndpoints((HUXUTIL.SncTag) object1, (HUXUTIL.SncTag) object2);
    }

    public int compareEndpoints(HUXUTIL.SncTag sync1, HUXUTIL.SncTag sync2)
    {
        // Two nulls compare equal; a lone null comes first, so (null, tag) gives -1.
        if ((sync1 == null) && (sync2 == null))
        {
            return 0;
        }

        if (sync1 == null)
        {
            return -1;
        }

        if (sync2 == null)
        {
            return 1;
        }

        if (sync1.equals(sync2))
        {
            return 0;
        } else if(sync1.tagId > sync2.tagId)
        {
            return 1;
        } else
        {
            return -1;
        }
    }
}
