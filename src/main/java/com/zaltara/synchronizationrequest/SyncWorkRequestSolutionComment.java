/*
 * Parses a JSON array of solution comments for work requests and inserts one
 * WorkRequestSolutionComment per element through args[0]. Each element's keys fill the work
 * request id and comment text, and unknown keys are skipped. A DEVICE_UNAUTHORIZED key in any
 * element aborts with UnauthorizedDeviceException. Any other failure is logged and returns false,
 * leaving rows already inserted in the open transaction for the caller to handle.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.WorkRequestSolutionComment;
import com.google.gson.stream.JsonReader;

public class SyncWorkRequestSolutionComment extends SynchronizationTask {

    public SyncWorkRequestSolutionComment(String urlPrefix, Context context, String deviceToken) {
        super(urlPrefix, context, deviceToken);
    }

    @Override
    protected boolean synchronize(JsonReader reader, DBAdapterBase... args) throws UnauthorizedDeviceException {
        try {
            reader.beginArray();

            // One transaction covers every element; ending it is left to the caller.
            args[0].beginTransactionNonExclusive();
            while(reader.hasNext()) {
                WorkRequestSolutionComment comment = new WorkRequestSolutionComment();

                reader.beginObject();

                while (reader.hasNext()) {
                    String name = reader.nextName();

                    // The check runs inside each element, so the throw can come after earlier
                    // elements were already inserted.
                    if(name.equalsIgnoreCase("DEVICE_UNAUTHORIZED")) {
                        String message = reader.nextString();
                        Log.e("DEVICE_UNAUTHORIZED", "Dispositivo no autorizado: " + message);
                        throw new UnauthorizedDeviceException(message);
                    }
                    else if (name.equalsIgnoreCase("idSolicitud")) {
                        comment.setWorkRequestId(reader.nextInt());
                    } else if (name.equalsIgnoreCase("Observaciones")) {
                        comment.setComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // Each element is inserted even when idSolicitud or Observaciones were absent,
                // leaving those fields at the entity's defaults.
                args[0].insert(comment);
            }

            reader.endArray();

            reader.close();

            return true;
        } catch (UnauthorizedDeviceException ex) {
            throw ex;
        } catch (Exception e) {
            Log.e("SyncWRSolutionComment", String.valueOf(e.getMessage()));
            return false;
        }
    }
}
