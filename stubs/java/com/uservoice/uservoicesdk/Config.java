// Stand-in for the UserVoice Android SDK's com.uservoice.uservoicesdk.Config (not served by any registry):
// holds the portal settings the app gives it.
package com.uservoice.uservoicesdk;

public class Config {

	private final String site;
	private int forumId;
	private boolean showContactUs = true;
	private boolean showKnowledgeBase = true;
	private String userId;
	private String userName;
	private String userEmail;

	public Config(String site) {
		this.site = site;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public void setShowContactUs(boolean showContactUs) {
		this.showContactUs = showContactUs;
	}

	public void setShowKnowledgeBase(boolean showKnowledgeBase) {
		this.showKnowledgeBase = showKnowledgeBase;
	}

	public void identifyUser(String id, String name, String email) {
		this.userId = id;
		this.userName = name;
		this.userEmail = email;
	}
}
