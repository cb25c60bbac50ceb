package jp.co.gartalin.refills;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

import java.util.Objects;

/**
 * Receives the result of putting the wear data item.
 */
public final class PutResultCallback implements ResultCallback<DataApi.DataItemResult> {
    @Override
    public final void onResult(final DataApi.DataItemResult putDataItemResult) {
        // The status is converted to a string and the result is discarded.
        Objects.toString(putDataItemResult.getStatus());
    }
}
