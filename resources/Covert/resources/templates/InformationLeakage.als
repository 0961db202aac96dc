
-- A component puts data of src into intent i; a component of another app receives i and sends it to snk.
pred InformationLeakage[srcCmp, dstCmp: Component, i: Intent, src, snk: Resource] {
	srcCmp.app != dstCmp.app
	i.sender = srcCmp
	src in i.extra
	i.action in dstCmp.intentFilter.actions
	ICC -> snk in dstCmp.paths
}
run InformationLeakage
