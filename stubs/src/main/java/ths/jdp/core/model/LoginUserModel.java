package ths.jdp.core.model;

/**
 * Stand-in for the platform's signed-in user (the sign-in service is not part of this program).
 */
public class LoginUserModel {
	private String roleId;

	public String getRoleId() { return roleId; }
	public void setRoleId(String roleId) { this.roleId = roleId; }
}
