/*
 * Presents an existing UserId as a read-only view with its own environment id and a wildcard byte
 * array. Reads of identity, password, groups, photo, biometrics and attributes go to the wrapped
 * UserId, while the matching setters and group changes throw UnsupportedOperationException. The
 * ULA methods forward writes as well as reads, so they change the wrapped user. Equality and hash
 * code come from the wrapped user, so two environments of the same user compare equal despite
 * different environment ids.
 */
package so.kernel.core;

import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.naming.directory.Attributes;

public class UserEnvironment extends UserId{
	private static final long serialVersionUID = 1389023892212234975L;

	/**
	 * Starts from a random value rather than zero, and each new environment takes the next value;
	 * the count wraps around past Long.MAX_VALUE.
	 */
	private static long nextId;
	
	static {
		nextId = new Random().nextLong();
	}
	

	private final UserId userId;
	private final long envId;
	private byte[] wildCard;
	
	public UserEnvironment(UserId userId) {
		this.userId = userId;
		// Locking on the class object keeps concurrent constructors from receiving the same id.
		synchronized (UserEnvironment.class) {
			envId = nextId++;	
		}
	}
	
	@Override
	public boolean isExpirePasswordWarning() {
		return userId.isExpirePasswordWarning();
	}

	@Override
	public void setExpirePasswordWarning(boolean expirePasswordWarning) {
		throw new UnsupportedOperationException(
				"You cannot invoke method UserEnvironment.setExpirePasswordWarning(boolean)");
	}

	@Override
	public Attributes getAttributes() {
		return userId.getAttributes();
	}

	@Override
	public void setAttributes(Attributes attrs) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setAttributes(Attributes)");
	}

	@Override
	public byte[] getUserPhoto() {
		return userId.getUserPhoto();
	}

	@Override
	public void setUserPhoto(byte[] photoImg) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setUserPhoto(byte[])");
	}

	@Override
	public UserBiometrics getUserBiometrics() {
		return userId.getUserBiometrics();
	}

	@Override
	public void setUserBiometrics(UserBiometrics userBiometrics) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setUserBiometrics(UserBiometrics)");
	}

	/**
	 * Returns a copy, so callers cannot alter the stored bytes; returns null when none is set.
	 */
	public byte[] getWildCard() {
		byte[] result = null;
		synchronized (this) {
			if (wildCard != null) {
				result = new byte[wildCard.length];
				System.arraycopy(wildCard, 0, result, 0, wildCard.length);
			}
		}
		return result;
	}

	public void setWildCard(byte[] wildCard) {
		// The copy is made outside the lock, so only the reference swap is synchronized, and later
		// changes to the caller's array have no effect here.
		byte[] copy = null;
		if (wildCard != null) {
			copy = new byte[wildCard.length];
			System.arraycopy(wildCard, 0, copy, 0, wildCard.length);
		}
		synchronized (this) {
			this.wildCard = copy;	
		}
	}

	public long getEnvId() {
		return envId;
	}

	@Override
	public void initGroups() {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.initGroups()");
	}

	@Override
	public Integer getId() {
		return userId.getId();
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setId(Integer)");
	}

	@Override
	public String getLoginName() {
		return userId.getLoginName();
	}

	@Override
	public void setLoginName(String loginName) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setLoginName(String)");
	}

	@Override
	public String getPasswd() {
		return userId.getPasswd();
	}

	@Override
	public void setPasswd(String passwd) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.setPasswd(String)");
	}

	@Override
	public boolean belongToGroup(Integer groupId) {
		return userId.belongToGroup(groupId);
	}

	@Override
	public void groupsCopyTo(List<Integer> list) {
		userId.groupsCopyTo(list);
	}

	@Override
	public Enumeration<Integer> groups() {
		return userId.groups();
	}

	@Override
	public void addToGroup(Integer groupId) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.addToGroup(Integer)");
	}

	@Override
	public void removeFromGroup(Integer groupId) {
		throw new UnsupportedOperationException(
			"You cannot invoke method UserEnvironment.removeFromGroup(Integer)");
	}

	/**
	 * Unlike the other setters, this one writes through to the wrapped user.
	 */
	@Override
	public void setULADescriptior(ULADescriptor desc) {
		userId.setULADescriptior(desc);
	}

	@Override
	public UserId.ULADescriptor getULADescriptor() {
		return userId.getULADescriptor();
	}

	@Override
	public boolean isULA() {
		return userId.isULA();
	}

	@Override
	public void confirmULADisconnecting() {
		userId.confirmULADisconnecting();
	}

	@Override
	public boolean isULADisconnectingConfirmed() {
		return userId.isULADisconnectingConfirmed();
	}

	/**
	 * envId plays no part in hashing or equality, so this object and its wrapped UserId are
	 * interchangeable as map keys.
	 */
	@Override
	public int hashCode() {
		return userId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return userId.equals(o);
	}
}
