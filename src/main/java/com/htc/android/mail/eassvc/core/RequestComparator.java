package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.util.EasLog;

import java.util.Comparator;

/**
 * Raw comparator; elements must be EasRequest or compare throws ClassCastException.
 */
class RequestComparator implements Comparator
{
    final RequestController.RequestQueueThread owner;

    RequestComparator(RequestController.RequestQueueThread owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return compareRequests((EasRequest) object1, (EasRequest) object2);
    }

    /**
     * Orders higher priority first, then earlier request time; 0 only when both match. Example:
     * priorities 5 and 3 give -1, times 100 and 200 at equal priority give -1.
     */
    public int compareRequests(EasRequest object1, EasRequest object2)
    {
        // Default: object2 is ordered before object1
        int result = 1;
        
        if((object1 instanceof EasRequest) && (object2 instanceof EasRequest))
        {
            // First by priority (descending order, higher
            // priority is processed first)
            if (object1.priority != object2.priority)
            {
                // Priorities differ here, so ">=" acts as ">"; otherwise result stays 1 and
                // object2 comes first.
                if (object1.priority >= object2.priority)
                {
                    // No need to change order
                    result = -1;
                }
            }
            // Second by request time (ascending order,
            // earlier time is processed first)
            else if (object1.requestTime != object2.requestTime)
            {
                if (object1.requestTime <= object2.requestTime)
                {
                    // No need to change order
                    result = -1;
                }
            }
            else
            {
                result = 0;
            }
        }
        else
        {
            // A null argument fails instanceof and ends up here, logged and treated as equal.
            EasLog.error("EASRequestController", "Object class Error! object1=" + object1 + ",object2=" + object2);
            result = 0;
        }

        return result;
    }
};
