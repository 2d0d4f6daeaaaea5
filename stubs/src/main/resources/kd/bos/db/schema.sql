-- Stand-in for the host platform: the tables and columns that the project's raw SQL names,
-- created in the embedded H2 database on first use (see kd.bos.db.DB).

-- contracts: tax rate of the contract and the last rates on its sub-table
CREATE TABLE IF NOT EXISTS t_pmct_contract (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaxrateid BIGINT DEFAULT 0 NOT NULL,
    favgtaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_pmct_contract_s (
    fid BIGINT NOT NULL PRIMARY KEY,
    flsttaxrateid BIGINT DEFAULT 0 NOT NULL,
    flstavgtaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL
);

-- contract list entries
CREATE TABLE IF NOT EXISTS t_pmct_listentry (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    flstoftaxamount DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    flstsettleoftaxamount DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    ftaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    flatestamount DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    flstsettletaxamt DECIMAL(23, 10) DEFAULT 0 NOT NULL
);

-- contract revision sub-entries and their extension table
CREATE TABLE IF NOT EXISTS t_pmct_revisionsubentry (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT DEFAULT 0 NOT NULL,
    ftaxrate1 DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    fyijiesuanhsje DECIMAL(23, 10) DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_pmct_revisionsubentry_a (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT DEFAULT 0 NOT NULL,
    fsettledtaxamt DECIMAL(23, 10) DEFAULT 0 NOT NULL
);

-- added list entries and claim sub-entries
CREATE TABLE IF NOT EXISTS t_pmct_addlistentry (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fsubtaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    fsettledamountoftax DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    fsettledtaxamt DECIMAL(23, 10) DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_pmct_claimsubentry (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fsubtaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    fsettledoftaxamount DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    fsettledtaxamt DECIMAL(23, 10) DEFAULT 0 NOT NULL
);

-- projects excluded by an exception-person setting: fid is the setting's multi-select key
CREATE TABLE IF NOT EXISTS t_pmbs_exclusionproj (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);
