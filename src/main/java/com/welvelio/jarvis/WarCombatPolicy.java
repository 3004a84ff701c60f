/*
 * Decides whether one player may attack another, using each player's enrolment in a war campaign
 * and the time that enrolment lasts.
 */
package com.welvelio.jarvis;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class WarCombatPolicy {
    enum Decision { DEFAULT, DENY, ALLOW }
    record Member(UUID campaign, String side, long leaseUntil, Set<UUID> worlds) {
        Member { worlds = Set.copyOf(worlds); }
    }

    private static Member active(Map<UUID, Member> members, UUID player, long now) {
        Member member = members.get(player);
        // A lease counts only while leaseUntil is strictly later than now, so a lease equal to now
        // has already expired.
        return member != null && member.leaseUntil() > now ? member : null;
    }

    static Decision decide(Map<UUID, Member> members, UUID attacker, UUID victim,
                           UUID world, long now) {
        Member a = active(members, attacker, now), v = active(members, victim, now);
        if (a == null && v == null) return Decision.DEFAULT;
        // Either player being enrolled without an exact match here gives DENY, so enrolled
        // fighters cannot attack outsiders or be attacked by them.
        if (a != null && v != null && a.campaign().equals(v.campaign())
                && !a.side().equals(v.side()) && a.worlds().contains(world) && v.worlds().contains(world)) {
            return Decision.ALLOW;
        }
        return Decision.DENY;
    }
}
