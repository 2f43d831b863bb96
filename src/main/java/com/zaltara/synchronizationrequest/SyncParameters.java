/*
 * Reads a parameter-catalogue response with Gson's streaming JsonReader and stores each entry
 * through the first adapter passed in. The reply must be an object. A "result" of token-expired or
 * session-expired, or a non-null "errorMessage", raises UnauthorizedDeviceException to the caller.
 * The "data" array is read into Parametro objects, and every other key is skipped. Rows are
 * buffered and written only after the whole document has been read. Any other failure is logged
 * and reported as false.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Parametro;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;

public class SyncParameters extends SynchronizationTask {

    public SyncParameters(String serviceURL,  Context context, String token ){
        super(serviceURL, context, token);
    }

    @Override
    protected boolean synchronize(JsonReader jsonReader, DBAdapterBase...adapterBases) throws UnauthorizedDeviceException {
        boolean response = false;

        try{
            // Buffering means that an error or an errorMessage anywhere in the stream leaves the
            // database untouched.
            ArrayList<Parametro> parametroList = new ArrayList<>();

            jsonReader.beginObject();

            while(jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                // "result" is matched case-insensitively, whereas "data" and "errorMessage" must
                // match exactly. Any other result value is consumed and ignored.
                if (name.equalsIgnoreCase("result")){
                    String value =jsonReader.nextString();

                    if ("token-expired".equals(value))throw new UnauthorizedDeviceException("token-expired");
                    // A session-expired result is reported with the same "token-expired" message
                    // as an expired token.
                    if("session-expired".equals(value))throw new UnauthorizedDeviceException("token-expired");
                }

                else if (name.equals("data") && jsonReader.peek() != JsonToken.NULL) {
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {
                        // A fresh Parametro is made per array element. Keys missing from the
                        // element leave that field at the Parametro default.
                        Parametro parametro =  new Parametro();

                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            name = jsonReader.nextName();

                            if(name.equalsIgnoreCase("id")){
                                parametro.setId(jsonReader.nextInt());
                            }
                            else if(name.equalsIgnoreCase("typeId")){
                                parametro.setTipo(jsonReader.nextString());
                            }
                            else if(name.equalsIgnoreCase("description")){
                                parametro.setDescripcion(jsonReader.nextString());
                            }
                            else if(name.equalsIgnoreCase("parameter1")&& jsonReader.peek()!= JsonToken.NULL){
                                parametro.setParametro1(jsonReader.nextString());
                            }
                            else if(name.equalsIgnoreCase("parameter2") && jsonReader.peek()!= JsonToken.NULL){
                                parametro.setParametro2(jsonReader.nextString());
                            }
                            else if(name.equalsIgnoreCase("parameter3")&& jsonReader.peek()!= JsonToken.NULL){
                                parametro.setParametro3(jsonReader.nextString());
                            }
                            else if(name.equalsIgnoreCase("parameter4")&&jsonReader.peek()!= JsonToken.NULL){
                                parametro.setParametro4(jsonReader.nextString());
                            }

                            else {
                                // This branch also consumes null parameterN values, because the
                                // guarded branches above reject them. Without skipValue the next
                                // nextName call would fail on the unread value.
                                jsonReader.skipValue();
                            }
                        }

                        jsonReader.endObject();
                        parametroList.add(parametro);

                    }
                    jsonReader.endArray();
                }
                else if (name.equals("errorMessage") && jsonReader.peek() != JsonToken.NULL) {
                    // A non-null errorMessage aborts the sync even when data was already parsed,
                    // so nothing is written. A null errorMessage falls to the skip branch instead.
                    String reason = jsonReader.nextString();
                    Log.e("DEVICE_UNAUTHORIZED", reason );
                    // Throw exception informing that the current device is not authorized for any reason
                    throw new UnauthorizedDeviceException(reason);
                }
                else{
                    // Discard next value
                    jsonReader.skipValue();
                }

            }

            jsonReader.endObject();
            jsonReader.close();

            // Persist parameters into database
            adapterBases[0].beginTransactionNonExclusive();
            for (Parametro parametro: parametroList) {
                // Rows are inserted in the order the server sent them, inside the non-exclusive
                // transaction begun just above.
                adapterBases[0].insert(parametro);
            }

            response=true;

        }catch(UnauthorizedDeviceException udex){
            // The exception is rethrown here so that the generic catch below cannot turn an
            // authorization failure into a plain false.
            throw udex;
        }catch ( Exception ex) {
            Log.e("SyncParameters", String.valueOf(ex.getMessage()));
            response = false;
        }

        return response;
    }
}
