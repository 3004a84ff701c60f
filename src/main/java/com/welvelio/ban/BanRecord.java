package com.welvelio.ban;

import java.util.UUID;

/**
 * One current network ban. createdText and expiresText are ISO-8601 times, expiresText is
 * "forever" for a permanent ban; createdText is what /duneunban takes back.
 */
record BanRecord(long id,UUID player,String name,String reason,String createdText,String expiresText) {
 String notice(){return "Oasis Network ban: "+reason+"\nReference: "+id+"\nExpires: "+expiresText+"\nAppeal: https://appeals.moderation-portal.example/appeal.php";}
}
