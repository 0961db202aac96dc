module androidDeclaration

-- The elements of the analysed apps; t_composer2 adds one "one sig" a element and facts that fix
-- every field, so that only the templates' predicate parameters are left to the solver.
abstract sig Named { name: one String }
abstract sig Application extends Named { usesPermissions: set Permission }
abstract sig Component extends Named {
	app: one Application,
	intentFilter: set IntentFilter,
	permissions: set Permission,      -- the permissions that guard the component
	usedPermissions: set Permission,  -- the permissions its code needs, directly or through calls
	paths: Resource -> Resource       -- its sensitive flows, source domain to sink domain
}
abstract sig IntentFilter { actions: set Action }
abstract sig Intent { sender: one Component, action: lone Action, extra: set Resource }
abstract sig Action extends Named {}
abstract sig Permission extends Named {}
abstract sig Resource extends Named {}
-- data sent or received through intents
one sig ICC extends Resource {}
fact { ICC.name = "ICC" }
