/*
 * Holds a user's identity (numeric id, login name, password), a list of group ids, an optional
 * photo, biometrics, directory attributes and a ULA descriptor. Group changes and copies lock the
 * group list itself; the other fields are plain unsynchronized fields. Equality is by numeric id
 * only, and a UserId also equals an Integer of the same value, so ids and users can be matched
 * against each other.
 */
package so.kernel.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.directory.Attributes;

import so.util.collections.EnumerationIter;

public class UserId implements Serializable {
	
	private static final long serialVersionUID = 1416955812891704171L;
	
	private Integer id;
	private String loginName;
	private String passwd;
	/**
	 * Every constructor resets this list to hold only group 0, so a new user starts as a member of
	 * group 0.
	 */
	private final List<Integer> groups = new ArrayList<Integer>();
	private byte[] photoImg;
	private UserBiometrics userBiometrics;

	private boolean ulaDisconnectingConfirmed = false;

	private Attributes attributes;
	
	private boolean expirePasswordWarning = false;

	public UserId() {
		initGroupsImpl();
	}
	
	/**
	 * Copies only the login name and a fresh ULA descriptor with the same service name and
	 * password. The id, password, photo and other fields are not copied, and groups start as just
	 * 0.
	 */
	public UserId(final UserId src) {
		this();
		loginName = src.loginName;
		if (src.ulaDescriptor != null) {
			ulaDescriptor = new ULADescriptor(src.ulaDescriptor.serviceName, src.ulaDescriptor.servicePassword);
		}
	}
	
	public boolean isExpirePasswordWarning() {
		return expirePasswordWarning;
	}

	public void setExpirePasswordWarning(boolean expirePasswordWarning) {
		this.expirePasswordWarning = expirePasswordWarning;
	}

	public void setAttributes(Attributes attrs) {
		attributes = attrs;
	}
	
	public Attributes getAttributes() {
		return attributes;
	}

	protected final void initGroupsImpl() {
		synchronized(groups) {
			groups.clear();
			groups.add(0);
		}
	}
	
	public void initGroups() {
		initGroupsImpl();
	}
	
	public Integer getId() {
		return id;
	}
	
	public void setId(final int id) {
		setId(Integer.valueOf(id));
	}
	
	public void setId(final Integer id) {
		this.id = id;
	}
	
	public String getLoginName() {
		return loginName;
	}
	
	public void setLoginName(final String loginName) {
		this.loginName = loginName;
	}
	
	public String getPasswd() {
		return passwd;
	}
	
	public void setPasswd(final String passwd) {
		this.passwd = passwd;
	}
	
	public boolean belongToGroup(final int groupId) {
		return belongToGroup(Integer.valueOf(groupId));
	}
	
	public boolean belongToGroup(final Integer groupId) {
		return groups.contains(groupId);
	}
	
	/**
	 * The enumeration walks the live list without holding its lock; groupsCopyTo gives a snapshot
	 * taken under the lock.
	 */
	public Enumeration<Integer> groups() {
		return new EnumerationIter(groups.iterator());
	}
	
	public void groupsCopyTo(final List<Integer> list) {
		// Clears the target first, so afterwards it holds exactly the current groups.
		list.clear();
		synchronized(groups) {
			list.addAll(groups);
		}
	}
	
	public void addToGroup(final int groupId) {
		addToGroup(Integer.valueOf(groupId));
	}
	
	public void addToGroup(final Integer groupId) {
		synchronized(groups) {
			// Duplicates are skipped, so the list acts as a set kept in insertion order.
			if (!groups.contains(groupId)) {
				groups.add(groupId);
			}
		}
	}
	
	public void removeFromGroup(final int groupId) {
		removeFromGroup(Integer.valueOf(groupId));
	}
	
	public void removeFromGroup(final Integer groupId) {
		synchronized(groups) {
			// Calls remove(Object), which removes the value rather than an index; removing 0 drops
			// the default group.
			groups.remove(groupId);
		}
	}
	
	public byte[] getUserPhoto() {
		// Photo bytes are cloned both in and out, so the stored image changes only through
		// setUserPhoto.
		return photoImg != null ? photoImg.clone() : null;
	}
	
	public void setUserPhoto(final byte[] photoImg) {
		this.photoImg = photoImg != null ? photoImg.clone() : null;
	}
	
	public void setUserBiometrics(final UserBiometrics userBiometrics) {
		this.userBiometrics = userBiometrics;
	}
	
	public UserBiometrics getUserBiometrics() {
		return userBiometrics;
	}
	
	@Override
	public String toString() {
		// The password is masked, so a printed or logged user does not show it.
		return "UserId [" + id + "," + loginName + ",***,"
				+ "," + groups + "]";
	}

	private ULADescriptor ulaDescriptor = null;

	public void setULADescriptior(final ULADescriptor desc) {
		ulaDescriptor = desc;
	}

	public ULADescriptor getULADescriptor() {
		return ulaDescriptor;
	}

	/**
	 * A user counts as ULA exactly when a descriptor is set; setting null clears it.
	 */
	public boolean isULA() {
		return ulaDescriptor != null;
	}

	public static class ULADescriptor implements Serializable {
		private static final long serialVersionUID = -7981089951593262784L;
		
		private String serviceName;
		private String servicePassword;

		public ULADescriptor(final String serviceName, final String servicePassword) {
			this.serviceName = serviceName;
			this.servicePassword = servicePassword;
		}

		public String getServiceName() {
			return serviceName;
		}

		public String getServicePassword() {
			return servicePassword;
		}
		
		public void setServiceName(final String serviceName) {
			this.serviceName = serviceName;
		}
		
		public void setServicePassword(final String servicePassword) {
			this.servicePassword = servicePassword;
		}
	}

	public void confirmULADisconnecting() {
		ulaDisconnectingConfirmed = true;
	}

	public boolean isULADisconnectingConfirmed() {
		return ulaDisconnectingConfirmed;
	}

	@Override
	public int hashCode() {
		// XOR with a fixed constant: id 5 hashes to 0x1234567D. A null id hashes to the constant
		// itself, consistent with equals, where two null ids are equal.
		if (id == null) {
			return 0x12345678;
		}
		return id.intValue() ^ 0x12345678;
	}

	// Guards against endless recursion when the other object delegates equals back to this one
	private static final ThreadLocal<Boolean> entered = new ThreadLocal<Boolean>();

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof UserId) {
			final UserId other = (UserId) o;
			final Integer tid = getId();
			final Integer oid = other.getId();
			return (tid == null && oid == null) || (tid != null && tid.equals(oid));
		}
		// Integer.equals needs an Integer, so id 5 equals Integer.valueOf(5) but not 5L or 5.0.
		if (o instanceof Number) {
			return getId() != null && getId().equals(o);			
		}
		// For any other type the question is passed to o.equals(this). If that call comes back
		// here on the same thread, the flag is already set and false is returned instead of
		// recursing.
		if (entered.get() != null) {
			return false;			
		}
		entered.set(Boolean.TRUE);
		try {
			return o.equals(this);
		} finally {
			// Reset in finally, so an exception thrown by the other equals does not leave the flag
			// set for later calls on this thread.
			entered.set(null);
		}
	}
}
