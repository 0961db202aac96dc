
-- An app without prm reaches, through intent i, a component of another app that needs prm and does not enforce it.
pred PrivilegeEscalation[srcCmp, dstCmp: Component, i: Intent, prm: Permission] {
	srcCmp.app != dstCmp.app
	i.sender = srcCmp
	i.action in dstCmp.intentFilter.actions
	prm in dstCmp.usedPermissions - dstCmp.permissions
	prm not in srcCmp.app.usesPermissions
}
run PrivilegeEscalation
