/*
 * Holds one script command found at a position, with its raw text, parsed text and result, and can
 * fingerprint that state as an MD5 of its string form.
 */
package de.evmevik.survey;

class Command {
	final String position;
	final CommandType type;
	String unparsed;
	String parsed = "";
	String result = "";
	boolean resolved = false;
	private String hash;
	
	Command(String position, CommandType type, String unparsed) {
		super();
		this.position = position;
		this.type = type;
		this.unparsed = unparsed;
	}

	@Override
	public String toString() {
		return "Command{" +
				"position=" + position +
				", type=" + type +
				", unparsed='" + unparsed + '\'' +
				", parsed='" + parsed + '\'' +
				", result='" + result + '\'' +
				'}';
	}

	String getHash() {
		return hash;
	}

	/**
	 * Until this runs, getHash returns null; the hash covers position, type and the three texts
	 * but not resolved.
	 */
	void computeHash() {
		this.hash = Md5Util.md5(this.toString());
	}
}
