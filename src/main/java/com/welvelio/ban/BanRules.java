package com.welvelio.ban;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/**
 * Checks shared by the commands and the public calls. Each refusal is an IllegalArgumentException
 * whose message the player reads as it is.
 */
final class BanRules {
 private BanRules(){}
 static void scope(String scope){if(!"local".equals(scope)&&!"global".equals(scope))throw new IllegalArgumentException("Choose the scope local or global.");}
 /**
  * Surrounding spaces are dropped. 256 characters is the width of the stored reason.
  */
 static String reason(String reason){String value=reason==null?"":reason.strip();if(value.isEmpty())throw new IllegalArgumentException("A reason is required.");if(value.length()>256)throw new IllegalArgumentException("Keep the reason within 256 characters.");return value;}
 /**
  * null means permanent and passes as it is.
  */
 static Duration duration(Duration duration){if(duration!=null&&(duration.isZero()||duration.isNegative()))throw new IllegalArgumentException("A ban duration must be positive.");return duration;}
 /**
  * Takes the ISO-8601 time the ban list shows, for example 2026-01-02T03:04:05.678Z.
  */
 static long created(String created){try{return Instant.parse(created).toEpochMilli();}catch(Exception e){throw new IllegalArgumentException("Copy the exact created time from the ban list.");}}
 static void username(String name){if(name==null||!name.matches("[A-Za-z0-9_]{3,16}"))throw new IllegalArgumentException("Enter an exact Java username or Minecraft UUID.");}
 static void target(UUID actor,UUID target,boolean targetIsOp,boolean protectedTarget){if(actor.equals(target))throw new IllegalArgumentException("You cannot ban yourself.");if(targetIsOp)throw new IllegalArgumentException("Operators cannot be banned. Remove operator status first.");if(protectedTarget)throw new IllegalArgumentException("This player is protected from moderation.");}
}
