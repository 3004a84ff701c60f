// Stand-in of WorldGuard's region removal strategies: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard.protection.managers;

public enum RemovalStrategy { UNSET_PARENT_IN_CHILDREN }
