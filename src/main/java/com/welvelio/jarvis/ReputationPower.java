package com.welvelio.jarvis;

/** Native faction power carried by a member's central reputation level. */
final class ReputationPower {
    /**
     * The level itself becomes the power, so level 3 gives 3.0. A member without a reputation
     * record (null) holds no power.
     */
    static double fromLevel(Integer level) { return level == null ? 0 : level; }
    private ReputationPower() {}
}
