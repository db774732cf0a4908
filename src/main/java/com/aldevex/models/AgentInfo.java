/*
 * Holds an agent's account details plus a list of MLS id pairs. Both constructors give every field
 * except errorMessage a non-null default, so the getters return "" or "0" rather than null until a
 * setter stores something else. Setters store what they are given, null included. toString builds
 * a multi-line summary that includes the MLS ids.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

public class AgentInfo  extends BaseModel {
	String errorMessage;
	List<StringPair> mlsIds;
	String AgentID;
	String FirstName;
	String LastName;
	String DoingBusinessAsName;
	String EmailAddress;
	Boolean CanSendAsSelf;
	String CSSUser;
	String status;
	String username;
	String source;

	public AgentInfo() {
		// Starts with an empty list so that toString can iterate on a new instance.
		this.mlsIds = new ArrayList<StringPair>();
		// A default agent id of "0" rather than null.
		AgentID = "0";
		FirstName = "";
		LastName = "";
		DoingBusinessAsName = "";
		EmailAddress = "";
		CanSendAsSelf = false;
		CSSUser = "";
		status = "";
		username = "";
		source = "";
	}

	/**
	 * Stores the six arguments as given, null included, and sets the four remaining string fields
	 * to "".
	 */
	public AgentInfo(String AgentID, String FirstName, String LastName, String DoingBusinessAsName, String EmailAddress, Boolean CanSendAsSelf) {
		this.mlsIds = new ArrayList<StringPair>();
		this.AgentID = AgentID;
		this.FirstName = FirstName;
		this.LastName = LastName;
		this.DoingBusinessAsName = DoingBusinessAsName;
		this.EmailAddress = EmailAddress;
		this.CanSendAsSelf = CanSendAsSelf;
		this.CSSUser = "";
		this.status = "";
		this.username = "";
		this.source = "";
	}

	public String getAgentID() {
		return this.AgentID;
	}

	public void setAgentID(String AgentID) {
		this.AgentID = AgentID;
	}

	public Boolean getCanSendAsSelf() {
		return this.CanSendAsSelf;
	}

	public void setCanSendAsSelf(Boolean CanSendAsSelf) {
		this.CanSendAsSelf = CanSendAsSelf;
	}

	public String getCSSUser() {
		return this.CSSUser;
	}

	public void setCSSUser(String CSSUser) {
		this.CSSUser = CSSUser;
	}

	public String getDoingBusinessAsName() {
		return this.DoingBusinessAsName;
	}

	public void setDoingBusinessAsName(String DoingBusinessAsName) {
		this.DoingBusinessAsName = DoingBusinessAsName;
	}

	public String getEmailAddress() {
		return this.EmailAddress;
	}

	public void setEmailAddress(String EmailAddress) {
		this.EmailAddress = EmailAddress;
	}

	public String getFirstName() {
		return this.FirstName;
	}

	public void setFirstName(String FirstName) {
		this.FirstName = FirstName;
	}

	public String getLastName() {
		return this.LastName;
	}

	public void setLastName(String LastName) {
		this.LastName = LastName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public List<StringPair> getMlsIds() {
		return mlsIds;
	}

	/**
	 * toString iterates this list, so it must not be null when toString is called.
	 */
	public void setMlsIds(List<StringPair> mlsIds) {
		this.mlsIds = mlsIds;
	}

	public String toString() {
		// Lists only the first element of each pair, each followed by ", ", so ids A and B give
		// "[A, B, ]" and an empty list gives "[]".
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (StringPair mlsId : mlsIds) {
			sb.append(mlsId.getFirst());
			sb.append(", ");
		}
		sb.append("]");
		// Starts with a newline, and leaves errorMessage out of the summary.
		return "\n" +
			   "AgentID: " + AgentID + "\n" +
			   "FirstName: " + FirstName + "\n" +
			   "LastName: " + LastName + "\n" +
			   "DoingBusinessAsName: " + DoingBusinessAsName + "\n" +
			   "EmailAddress: " + EmailAddress + "\n" +
			   "CanSendAsSelf: " + CanSendAsSelf + "\n" +
			   "status: " + status + "\n" +
			   "CSSUser: " + CSSUser + "\n" +
			   "username: " + username + "\n" +
			   "source: " + source + "\n" +
			   "MlsId: " + sb.toString();
	}
}
