// Stand-in for the Box SDK (not served): holds the completion callback of asynchronous calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

public class BoxFutureTask<E> {
    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }
}
