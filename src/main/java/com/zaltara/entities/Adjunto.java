/*
 * Describes an attachment tied to an entity through entityId and a TipoEntidad, with its media
 * type, description, size text, file path and sync state, and passes it between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor handle the same eight fields in the
 * same order. originalEntityId, fileSize, fileName, bytes and guid are not written, so a parcelled
 * copy has them at their defaults. Both directions log failures under the tag Adjunto instead of
 * throwing.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class Adjunto implements Parcelable {
    private int id;
    private int entityId;

    /**
     * The server's entity type id (entityTypeId), which is kept in the field originalEntityId.
     */
    public int getTipoEntidadOriginal() {
        return originalEntityId;
    }

    public void setTipoEntidadOriginal(int tipoEntidadOriginal) {
        this.originalEntityId = tipoEntidadOriginal;
    }

    public int getIdEntidad() {
        return entityId;
    }

    public void setIdEntidad(int entityId) {
        this.entityId = entityId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private long fileSize;
    private String fileName;
    public TipoEntidad getTipoEntidad() {
        return entityType;
    }
    public void setTipoEntidad(TipoEntidad entityType) {
        this.entityType = entityType;
    }

    private int originalEntityId;
    private TipoEntidad entityType;
    private MediaType type;
    private String description;
    /**
     * Treats the description as a file name: getFileExtensionFromUrl takes its extension and
     * MimeTypeMap turns that into a MIME type. "foto.jpg" gives "image/jpeg", and an extension
     * with no known type gives null.
     */
    public String getFileType(){
        String extension = MimeTypeMap.getFileExtensionFromUrl(this.description);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }
    /**
     * Sets a non-null syncState so that writeToParcel can call getValue() on a newly built object;
     * description and size start as empty strings rather than null.
     */
    public Adjunto() {
        path=null;
        description = "";
        size="";
        syncState = AttachSyncState.SYNC_NUEVA_ANDROID;
    }

    public MediaType getTipo() {
        return type;
    }

    public void setTipo(MediaType type) {
        this.type = type;
    }


    private String path;
    private String size;

    public AttachSyncState getSyncState() {
        return syncState;
    }
    public void setSyncState(AttachSyncState syncState) {
        this.syncState = syncState;
    }
    private AttachSyncState syncState;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescripcion() {
        return description;
    }

    public void setDescripcion(String descripcion) {
        this.description = descripcion;
    }


    public String getTamanio() {
        return this.size;
    }
    public void setTamanio(String size) {
        this.size = size;
    }

    private String bytes;
    public void setBytes(String bytes) {
        this.bytes = bytes;
    }

    private String guid;
    public void setGuid(String guid) {
        this.guid = guid;
    }



    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * syncState must not be null here, because getValue() would throw. The exception is only
     * logged, and the parcel keeps just the fields written before it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try{
            dest.writeInt(id);
            dest.writeInt(entityId);
            dest.writeSerializable(entityType);
            dest.writeSerializable(type);
            dest.writeString(description);
            dest.writeString(size);
            dest.writeString(path);
            dest.writeInt(syncState.getValue());
        }catch (Exception ex){
            Log.e("Adjunto", "Error writeToParcel: "+ ex.getMessage());
        }

    }


    public Adjunto(Parcel in){
        try{
            this.id  = in.readInt();
            this.entityId  = in.readInt();
            this.entityType = (TipoEntidad) in.readSerializable();
            this.type = (MediaType) in.readSerializable();
            // Same order as writeToParcel: description, then size
            this.description = in.readString();
            this.size = in.readString();
            this.path= in.readString();
            // Indexing values() with the stored number works because each AttachSyncState value
            // equals its ordinal (0, 1, 2). A number outside that range throws, is logged, and
            // leaves syncState null.
            this.syncState = AttachSyncState.values()[in.readInt()];
        }catch (Exception ex){
            Log.e("Adjunto", "Error readToParcel: "+ ex.getMessage());
        }

    }

    /**
     * Android rebuilds Adjunto instances from a Parcel through this static CREATOR field, which
     * delegates to the Parcel constructor.
     */
    public static final Creator<Adjunto> CREATOR = new Creator<Adjunto>() {
        public Adjunto createFromParcel(Parcel in) {
            return new Adjunto(in);
        }

        public Adjunto[] newArray(int size) {
            return new Adjunto[size];
        }
    };


    public enum MediaType {
        Imagen,
        Video,
        Audio
    }

    /**
     * writeToParcel stores the int value, not the ordinal, so any new constant must keep its value
     * equal to its position.
     */
    public enum AttachSyncState {
        SYNC_CONSUMAN(0),
        SYNC_NUEVA_ANDROID(1),
        SYNC_READY_SYNC(2);
        private final int value;

        AttachSyncState(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TipoEntidad {
        Solicitud,
        TareaOT,
        OT,
        Firma
    }


}
