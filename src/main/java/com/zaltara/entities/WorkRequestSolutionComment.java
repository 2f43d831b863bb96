/*
 * Carries one solution comment tied to a work request id. It is passed between Android components
 * as a Parcelable that writes and reads the id and then the text, in that order.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkRequestSolutionComment implements Parcelable
{

    private int workRequestId;
    private String comment;

    public WorkRequestSolutionComment()
    {
    }

    /**
     * Returns the comment text itself, so anything that shows this object through toString
     * displays the comment, or null if none was set.
     */
    @Override
    public String toString()
    {
        return getComment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(getWorkRequestId());
        out.writeString(getComment());
    }

    public static final Parcelable.Creator<WorkRequestSolutionComment> CREATOR = new Parcelable.Creator<WorkRequestSolutionComment>()
    {
        @Override
        public WorkRequestSolutionComment createFromParcel(Parcel in)
        {
            return new WorkRequestSolutionComment(in);
        }

        @Override
        public WorkRequestSolutionComment[] newArray(int size) {
            return new WorkRequestSolutionComment[size];
        }
    };


    /**
     * Reads workRequestId before comment to match writeToParcel; changing one order without the
     * other misreads both fields.
     */
    public WorkRequestSolutionComment(Parcel in)
    {
        workRequestId = in.readInt();
        comment =  in.readString();
    }

    public int getWorkRequestId() {
        return workRequestId;
    }

    public void setWorkRequestId(int workRequestId) {
        this.workRequestId = workRequestId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
