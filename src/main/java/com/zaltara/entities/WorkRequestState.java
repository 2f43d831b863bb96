/*
 * Records one state a work request passed through: its id, the request id, a date, the State
 * reached and a user name. As a Parcelable, writeToParcel and the Parcel constructor move id,
 * workRequestId, date, state and user in the same order. toString shows the state's description.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class WorkRequestState implements Parcelable
{
	
	private int id;
    private int workRequestId;
    private Calendar date;
    private State state;
    private String user;

    /**
     * Starting with an empty State lets toString work on a new object; after setState(null),
     * toString would throw.
     */
    public WorkRequestState()
    {
        this.state = new State();
    }
	
	// Getters & setters
	
	@Override
	public String toString() 
	{
		return getState().getDescription();
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}
	
	public int getWorkRequestId() 
	{
		return this.workRequestId;
	}
	
	public void setWorkRequestId(int workRequestId) 
	{
		this.workRequestId = workRequestId;
	}
	
	public Calendar getDate() {
		return date;
	}
	
	public void setDate(Calendar date) {
		this.date = date;
	}
	
	public State getState() {
		return state;
	}
	
	public void setState(State state) 
	{
		this.state = state;
	}
	
	public String getUser() 
	{
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
    public void writeToParcel(Parcel out,int  flags)
	{
		out.writeInt(getId());
		out.writeInt(getWorkRequestId());
		// date and state go through writeValue, so either may be null, and the Parcel constructor
		// casts both back from readValue in the same order.
		out.writeValue(getDate());
        out.writeValue(getState());
		out.writeString(getUser());				
    }
	
	public static final Parcelable.Creator<WorkRequestState> CREATOR = new Parcelable.Creator<WorkRequestState>()
    {
        public WorkRequestState createFromParcel(Parcel in)
        {
            return new WorkRequestState(in);
        }
 
        public WorkRequestState[] newArray(int size)
        {
            return new WorkRequestState[size];
        }
    };
 
    public WorkRequestState(Parcel in)
    {
		id = in.readInt();
		workRequestId = in.readInt();
        date = (Calendar) in.readValue(Calendar.class.getClassLoader());
        state = (State) in.readValue(State.class.getClassLoader());
		user = in.readString();
    }	
	
}
