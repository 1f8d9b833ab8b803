CREATE TABLE IF NOT EXISTS instances(insid BIGINT PRIMARY KEY, appid BIGINT, name VARCHAR, agentversion DOUBLE, availability VARCHAR);
CREATE TABLE IF NOT EXISTS transactions(txnid BIGINT PRIMARY KEY, appid BIGINT, name VARCHAR, type VARCHAR);
CREATE TABLE IF NOT EXISTS exceptionmeta(exceptionid BIGINT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS exceptions(collectiontime BIGINT, appid BIGINT, insid BIGINT, txnid BIGINT, exceptionid BIGINT, count INT);
CREATE TABLE IF NOT EXISTS txnmetrics(collectiontime BIGINT, appid BIGINT, insid BIGINT, txnid BIGINT, requests INT, errors INT);
CREATE TABLE IF NOT EXISTS s247apmexceptions(collectiontime BIGINT, appid BIGINT, insid BIGINT, txnname VARCHAR, exception VARCHAR, message VARCHAR, trace VARCHAR, type INT);
CREATE TABLE IF NOT EXISTS threadprofiles(collectiontime BIGINT, appid BIGINT, insid BIGINT, duration BIGINT, reason VARCHAR);
CREATE TABLE IF NOT EXISTS threaddumps(collectiontime BIGINT, insid BIGINT, blockid VARCHAR, type VARCHAR, filepath VARCHAR, analysedpath VARCHAR, appid BIGINT);
