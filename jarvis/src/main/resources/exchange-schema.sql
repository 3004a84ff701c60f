-- Tables of the shared Exchange inventory (ExchangeInventory) on MariaDB or MySQL.
-- Times are epoch milliseconds, ids and player columns hold UUID text.
CREATE TABLE IF NOT EXISTS dune_exchange_inventory_ops (
  id CHAR(36) PRIMARY KEY,
  actor_uuid CHAR(36) NOT NULL,
  kind VARCHAR(32) NOT NULL,
  fingerprint CHAR(64) NOT NULL,
  listing_id BIGINT NOT NULL,
  created_at BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS dune_exchange_listings (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  seller CHAR(36) NOT NULL,
  seller_name VARCHAR(40) NOT NULL,
  origin VARCHAR(32) NOT NULL,
  category VARCHAR(32) NOT NULL,
  material VARCHAR(64) NOT NULL,
  quantity INT NOT NULL,
  price DECIMAL(12,2) NOT NULL,
  payload MEDIUMTEXT NOT NULL,
  display_name VARCHAR(120) NOT NULL
);
CREATE TABLE IF NOT EXISTS dune_exchange_deliveries (
  id VARCHAR(64) PRIMARY KEY,
  buyer_uuid CHAR(36) NOT NULL,
  state VARCHAR(16) NOT NULL,
  material VARCHAR(64) NOT NULL,
  payload MEDIUMTEXT,
  payload_hash CHAR(64) NOT NULL,
  quantity INT NOT NULL,
  created_at BIGINT NOT NULL,
  delivered_at BIGINT
);
