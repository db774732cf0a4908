/*
 * Stores a set of yes/no permission flags plus an owner ID, each flag false until its setter is
 * called. Callers fill it through setters; only four flags (modifyRecord, addImage, modifyImage,
 * deleteImage) have public readers, and classes in the same package can also reach the
 * package-private fields directly. toString prints every flag, one per line, and leaves out the
 * owner ID.
 */
package com.aldevex.apis.fusion.model;

/**
 *	Holds the record, attachment, open house, image, prospect activity,
 *	lock box and map permission flags for Fusion.
 * 
 */
public class FusionPermissions {
	/**
	 * Package-private like every field here, so same-package classes can read or write it without
	 * the setters; null until setOwnerId runs.
	 */
	String ownerId = null;
	/**
	 * Every flag starts false, so a permission whose setter is never called reads as false.
	 */
	boolean addRecord = false;
	boolean modifyRecord = false;
	boolean deleteRecord = false;
	boolean copyRecord = false;
	boolean addAttachment = false;
	boolean modifyAttachment = false;
	boolean deleteAttachment = false;
	boolean addOpenHouse = false;
	boolean modifyOpenHouse = false;
	boolean deleteOpenHouse = false;
	boolean addImage = false;
	boolean modifyImage = false;
	boolean deleteImage = false;
	/**
	 * The three prospect-activity flags are separate values with setters but no getters.
	 */
	boolean addProspectActivity = false;
	boolean addProspectActivity2 = false;
	boolean addProspectActivity3 = false;
	boolean addLockBox = false;
	boolean modifyLockBox = false;
	boolean deleteLockBox = false;
	boolean addMap = false;
	boolean modifyMap = false;
	boolean deleteMap = false;
	
	@Override
	public String toString() {
		// Builds the text by concatenation, one "Label: value" line per flag in declaration order,
		// each ending in a newline including the last.
		String desc = "";
		desc += "Add Record: " + addRecord + "\n";
		desc += "Modify Record: " + modifyRecord + "\n";
		desc += "Delete Record: " + deleteRecord + "\n";
		desc += "Copy Record: " + copyRecord + "\n";
		desc += "Add Attachment: " + addAttachment + "\n";
		desc += "Modify Attachment: " + modifyAttachment + "\n";
		desc += "Delete Attachment: " + deleteAttachment + "\n";
		desc += "Add Open House: "+ addOpenHouse + "\n";
		desc += "Modify Open House: " + modifyOpenHouse + "\n";
		desc += "Delete Open House: " + deleteOpenHouse + "\n";
		desc += "Add Image: " + addImage + "\n";
		desc += "Modify Image: " + modifyImage + "\n";
		desc += "Delete Image: " + deleteImage + "\n";
		// These three lines share one label, so the output tells the three flags apart only by
		// order: plain, then 2, then 3.
		desc += "Add Prospect Activity: " + addProspectActivity + "\n";
		desc += "Add Prospect Activity: " + addProspectActivity2 + "\n";
		desc += "Add Prospect Activity: " + addProspectActivity3 + "\n";
		desc += "Add Lock Box: " + addLockBox + "\n";
		desc += "Modify Lock Box: " + modifyLockBox + "\n";
		desc += "Delete Lock Box: " + deleteLockBox + "\n";
		desc += "Add Map: " + addMap + "\n";
		desc += "Modify Map: " + modifyMap + "\n";
		desc += "Delete Map: " + deleteMap + "\n";
		return desc;
	}

	/**
	 * Takes null or any string as given, with no checks.
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setAddRecord(boolean addRecord) {
		this.addRecord = addRecord;
	}

	/**
	 * The only public reader in the record group; the add, delete and copy record flags are
	 * reachable only through the package-private fields.
	 */
	public boolean isModifyRecord() {
		return modifyRecord;
	}

	public void setModifyRecord(boolean modifyRecord) {
		this.modifyRecord = modifyRecord;
	}

	public void setDeleteRecord(boolean deleteRecord) {
		this.deleteRecord = deleteRecord;
	}

	public void setCopyRecord(boolean copyRecord) {
		this.copyRecord = copyRecord;
	}

	public void setAddAttachment(boolean addAttachment) {
		this.addAttachment = addAttachment;
	}

	public void setModifyAttachment(boolean modifyAttachment) {
		this.modifyAttachment = modifyAttachment;
	}

	public void setDeleteAttachment(boolean deleteAttachment) {
		this.deleteAttachment = deleteAttachment;
	}

	public void setAddOpenHouse(boolean addOpenHouse) {
		this.addOpenHouse = addOpenHouse;
	}

	public void setModifyOpenHouse(boolean modifyOpenHouse) {
		this.modifyOpenHouse = modifyOpenHouse;
	}
	
	public void setDeleteOpenHouse(boolean deleteOpenHouse) {
		this.deleteOpenHouse = deleteOpenHouse;
	}

	public void setAddImage(boolean addImage) {
		this.addImage = addImage;
	}

	public void setModifyImage(boolean modifyImage) {
		this.modifyImage = modifyImage;
	}

	public void setDeleteImage(boolean deleteImage) {
		this.deleteImage = deleteImage;
	}

	public void setAddProspectActivity(boolean addProspectActivity) {
		this.addProspectActivity = addProspectActivity;
	}

	public void setAddProspectActivity2(boolean addProspectActivity2) {
		this.addProspectActivity2 = addProspectActivity2;
	}

	public void setAddProspectActivity3(boolean addProspectActivity3) {
		this.addProspectActivity3 = addProspectActivity3;
	}

	public void setAddLockBox(boolean addLockBox) {
		this.addLockBox = addLockBox;
	}

	public void setModifyLockBox(boolean modifyLockBox) {
		this.modifyLockBox = modifyLockBox;
	}

	public void setDeleteLockBox(boolean deleteLockBox) {
		this.deleteLockBox = deleteLockBox;
	}

	public void setAddMap(boolean addMap) {
		this.addMap = addMap;
	}

	public void setModifyMap(boolean modifyMap) {
		this.modifyMap = modifyMap;
	}

	public void setDeleteMap(boolean deleteMap) {
		this.deleteMap = deleteMap;
	}
	
	/**
	 * The image group is the only one with public readers for all three of its add, modify and
	 * delete flags.
	 */
	public boolean isModifyImage() {
		return modifyImage;
	}

	public boolean isAddImage() {
		return addImage;
	}
	
	public boolean isDeleteImage() {
		return deleteImage;
	}
}
