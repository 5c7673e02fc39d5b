/*
 * Holds the settings of one voice, which JDixi.dixi_addVoice hands to the engine. The defaults are
 * age 40, gender unknown and type clunits, and setProperty can change them from string key/value
 * pairs.
 */
package privelin.id.l2f.jdixi;

public class VoiceDescriptor {
	
	public enum VoiceType { clunits, hts };
	public enum Gender { male, female, unknown };

	private int age = 40;
	private String name = null;
	private Gender gender = Gender.unknown;
	private VoiceType type = VoiceType.clunits;
	private String basedir = "";
	
	public VoiceDescriptor(String name, VoiceType type) {
		this.name = name;
		this.type = type;
	}
	
	public VoiceDescriptor(String name, String type) {
		this.name = name;
		// Any text other than clunits, ignoring case, selects hts; "HTS" and "xyz" both give hts.
		if (type.equalsIgnoreCase("clunits")) {
			this.type = VoiceType.clunits;
		} else {
			this.type = VoiceType.hts;		
		}
	}
	
	public String getBasedir() {
		return basedir;
	}

	public VoiceType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Gender getGender() {
		return gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setBasedir(String basedir) {
		this.basedir = basedir;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	/**
	 * Keys match ignoring case. Returns false for an unknown key or an age that is not an integer,
	 * leaving the age unchanged; an unrecognised gender still returns true but sets unknown.
	 */
	public boolean setProperty(String key, String value) {
		if (key.equalsIgnoreCase("basedir")) {
			setBasedir(value);
		} else if (key.equalsIgnoreCase("gender")) {
			if (value.equalsIgnoreCase("male")) {
				setGender(Gender.male);
			} else if (value.equalsIgnoreCase("female")) {
				setGender(Gender.female);
			} else {
				setGender(Gender.unknown);				
			}
		} else if (key.equalsIgnoreCase("age")) {
			try {
				setAge(Integer.parseInt(value));
			} catch (NumberFormatException ex) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
}
