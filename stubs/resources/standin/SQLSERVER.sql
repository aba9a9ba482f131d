-- Stand-in for a monitored Microsoft SQL Server (2000 = 8.0 and 2005 = 9.0): the system tables, dynamic management
-- views and functions that the two SQLSERVER configurations read, as H2 tables and functions (MODE=MSSQLServer) with
-- sample rows. 8.0 reads master..sysprocesses, master..sysdatabases and fn_get_sql; 9.0 reads sys.dm_exec_requests,
-- sys.dm_exec_sessions, sys.dm_exec_sql_text, sys.dm_exec_query_stats, sys.databases and sys.objects.
-- With IGNORE_CATALOGS the form master..sysprocesses reads the table of the current schema.
-- fn_get_sql and sys.dm_exec_sql_text are functions of one handle on the real server (applied per row); H2 cannot
-- apply a function per row, so here they are a view and a table keyed by sql_handle that the configurations join.
-- The monitoring connection's database is Sales (DB_ID() = 5): sys.objects holds the objects of that database only.
-- Statement offsets are byte offsets into the (Unicode) text, -1 as end offset means "to the end of the text".

SET IGNORE_CATALOGS TRUE;
CREATE SCHEMA IF NOT EXISTS sys;

-- Functions of the real server that the configurations call.

-- sys.fn_varbintohexstr(varbinary): '0x' and the bytes in lower-case hex.
CREATE ALIAS sys.fn_varbintohexstr DETERMINISTIC AS $$
String fnVarbintohexstr(byte[] value) {
    if (value == null) {
        return null;
    }
    StringBuilder hex = new StringBuilder("0x");
    for (byte b : value) {
        hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
}
$$;

-- DATALENGTH(nvarchar): the length in bytes (two per character).
CREATE ALIAS DATALENGTH DETERMINISTIC AS $$
Integer datalength(String value) {
    return value == null ? null : 2 * value.length();
}
$$;

-- CHECKSUM(sql_handle, stmt_start, stmt_end): a hash over the three values (NULL counts as a value).
CREATE ALIAS CHECKSUM DETERMINISTIC AS $$
Integer checksum(byte[] handle, Integer start, Integer end) {
    return 31 * (31 * java.util.Arrays.hashCode(handle) + java.util.Objects.hashCode(start)) + java.util.Objects.hashCode(end);
}
$$;

-- OPENXML(document, '/list/e', 1): one row per element the row pattern names, with its attributes id, s and e
-- (attribute-centric). The real server reads a document prepared by sp_xml_preparedocument and takes the columns
-- from a WITH clause (id VARCHAR(130) '@id', s INT '@s', e INT '@e'); this one reads the bound list itself (its
-- surrounding quotes are skipped) and always returns those three columns.
CREATE ALIAS OPENXML AS $$
java.sql.ResultSet openxml(java.sql.Connection connection, String document, String rowPattern, Integer flags)
        throws java.sql.SQLException {
    StringBuilder sql = new StringBuilder("SELECT CAST(NULL AS VARCHAR(130)) AS ID, CAST(NULL AS INT) AS S, CAST(NULL AS INT) AS E WHERE 1 = 0");
    java.util.List<String> values = new java.util.ArrayList<String>();
    if (document != null && rowPattern != null) {
        String element = rowPattern.substring(rowPattern.lastIndexOf('/') + 1);
        java.util.regex.Matcher e = java.util.regex.Pattern.compile("<" + element + "(\\s[^>]*?)?/?>").matcher(document);
        while (e.find()) {
            java.util.Map<String, String> attributes = new java.util.HashMap<String, String>();
            java.util.regex.Matcher a = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(e.group(1) == null ? "" : e.group(1));
            while (a.find()) {
                attributes.put(a.group(1), a.group(2));
            }
            sql.append(" UNION ALL SELECT CAST(? AS VARCHAR(130)), CAST(? AS INT), CAST(? AS INT)");
            values.add(attributes.get("id"));
            values.add(attributes.get("s"));
            values.add(attributes.get("e"));
        }
    }
    java.sql.PreparedStatement rows = connection.prepareStatement(sql.toString());
    for (int i = 0; i < values.size(); i++) {
        rows.setString(i + 1, values.get(i));
    }
    return rows.executeQuery();
}
$$;

-- Security and server properties of the test SQLs: the monitoring login is sysadmin and holds VIEW SERVER STATE.
CREATE ALIAS IS_SRVROLEMEMBER AS $$
Integer isSrvrolemember(String role) {
    return "sysadmin".equalsIgnoreCase(role) ? 1 : 0;
}
$$;
CREATE ALIAS HAS_PERMS_BY_NAME AS $$
Integer hasPermsByName(String securable, String securableClass, String permission) {
    return "VIEW SERVER STATE".equalsIgnoreCase(permission) ? 1 : 0;
}
$$;
CREATE ALIAS SERVERPROPERTY AS $$
String serverproperty(String property) {
    if ("ProductLevel".equalsIgnoreCase(property)) {
        return "SP4";
    }
    return null;
}
$$;
CREATE ALIAS DB_ID AS $$
Integer dbId() {
    return 5;
}
$$;

-- SQL Server 2000 (8.0): master..sysdatabases and master..sysprocesses.

CREATE TABLE sysdatabases (
    name VARCHAR(128) NOT NULL,
    dbid SMALLINT NOT NULL,
    mode SMALLINT NOT NULL,
    status INT NOT NULL,
    crdate TIMESTAMP NOT NULL,
    cmptlevel TINYINT NOT NULL,
    filename VARCHAR(260)
);
INSERT INTO sysdatabases VALUES
    ('master', 1, 0, 24, '2003-04-08 09:13:36', 80, 'C:\MSSQL\Data\master.mdf'),
    ('tempdb', 2, 0, 8, '2009-06-30 07:55:12', 80, 'C:\MSSQL\Data\tempdb.mdf'),
    ('model', 3, 0, 16, '2003-04-08 09:13:36', 80, 'C:\MSSQL\Data\model.mdf'),
    ('msdb', 4, 0, 24, '2005-10-14 01:54:05', 80, 'C:\MSSQL\Data\msdbdata.mdf'),
    ('Sales', 5, 0, 16, '2007-02-01 10:30:00', 80, 'D:\Data\Sales.mdf'),
    ('Archive', 6, 0, 16, '2007-02-01 10:35:00', 80, 'D:\Data\Archive.mdf');

-- One row per session and execution context (ecid > 0 are the parallel threads of a request). sql_handle,
-- stmt_start and stmt_end (SP3) name the running statement; an idle or non-batch session has a zero handle.
CREATE TABLE sysprocesses (
    spid SMALLINT NOT NULL,
    kpid SMALLINT NOT NULL,
    blocked SMALLINT NOT NULL,
    waittime INT NOT NULL,
    lastwaittype NCHAR(32) NOT NULL,
    waitresource NCHAR(256) NOT NULL,
    dbid SMALLINT NOT NULL,
    uid SMALLINT NOT NULL,
    cpu INT NOT NULL,
    physical_io BIGINT NOT NULL,
    memusage INT NOT NULL,
    login_time TIMESTAMP NOT NULL,
    last_batch TIMESTAMP NOT NULL,
    ecid SMALLINT NOT NULL,
    open_tran SMALLINT NOT NULL,
    status NCHAR(30) NOT NULL,
    hostname NCHAR(128) NOT NULL,
    program_name NCHAR(128) NOT NULL,
    cmd NCHAR(16) NOT NULL,
    nt_username NCHAR(128) NOT NULL,
    loginame NCHAR(128) NOT NULL,
    sql_handle BINARY(20) NOT NULL,
    stmt_start INT NOT NULL,
    stmt_end INT NOT NULL
);
INSERT INTO sysprocesses VALUES
    -- a system process and an idle session: not collected (spid 50 and below, AWAITING COMMAND)
    (1, 1480, 0, 0, 'WAITFOR', '', 1, 0, 350, 0, 0, '2009-06-30 07:55:10', '2009-06-30 07:55:10', 0, 0,
     'background', '', '', 'LAZY WRITER', '', 'sa', X'0000000000000000000000000000000000000000', 0, 0),
    (51, 0, 0, 0, 'MISCELLANEOUS', '', 5, 1, 15, 2, 2, '2009-07-01 08:00:00', '2009-07-01 08:59:30', 0, 0,
     'sleeping', 'WS-017', 'SQL Query Analyzer', 'AWAITING COMMAND', 'jdoe', 'CORP\jdoe', X'0000000000000000000000000000000000000000', 0, 0),
    -- an ad hoc statement with a WHERE clause, and a parallel thread of it (not collected as a session)
    (52, 2212, 0, 0, 'CXPACKET', '', 5, 1, 1250, 310, 40, '2009-07-01 08:10:00', '2009-07-01 09:00:01', 0, 0,
     'runnable', 'WS-021', 'OrderEntry', 'SELECT', 'asmith', 'CORP\asmith', X'0200000001010101010101010101010101010101', 0, -1),
    (52, 2230, 0, 0, 'PAGEIOLATCH_SH', '5:1:4711', 5, 1, 480, 95, 0, '2009-07-01 08:10:00', '2009-07-01 09:00:01', 1, 0,
     'runnable', 'WS-021', 'OrderEntry', 'SELECT', 'asmith', 'CORP\asmith', X'0200000001010101010101010101010101010101', 0, -1),
    -- two statements of one procedure (dbo.usp_GetOrders): one handle, two offsets
    (53, 2240, 0, 15, 'LCK_M_S', 'KEY: 5:72057594038321152', 5, 1, 830, 120, 12, '2009-07-01 08:20:00', '2009-07-01 09:00:02', 0, 1,
     'suspended', 'APP-01', 'OrderEntry', 'SELECT', 'svc_orders', 'CORP\svc_orders', X'03000500e9030000020202020202020202020202', 104, 286),
    (54, 2252, 53, 1200, 'LCK_M_X', 'KEY: 5:72057594038386688', 5, 1, 95, 14, 8, '2009-07-01 08:21:00', '2009-07-01 09:00:03', 0, 1,
     'suspended', 'APP-02', 'OrderEntry', 'UPDATE', 'svc_orders', 'CORP\svc_orders', X'03000500e9030000020202020202020202020202', 290, -1),
    -- a statement of the trigger dbo.trg_ArchiveAudit (Archive), fired by dbo.usp_ArchiveOrders
    (55, 2264, 0, 0, 'WRITELOG', '', 6, 1, 2200, 905, 30, '2009-07-01 02:00:00', '2009-07-01 09:00:04', 0, 2,
     'runnable', 'APP-03', 'ArchiveJob', 'INSERT', 'svc_archive', 'CORP\svc_archive', X'03000600d2070000040404040404040404040404', 142, -1),
    -- a statement of the procedure dbo.usp_ArchiveOrders (Archive)
    (56, 2276, 0, 0, 'PAGEIOLATCH_SH', '6:1:2201', 6, 1, 640, 420, 20, '2009-07-01 02:05:00', '2009-07-01 09:00:05', 0, 1,
     'suspended', 'APP-03', 'ArchiveJob', 'INSERT', 'svc_archive', 'CORP\svc_archive', X'03000600d1070000030303030303030303030303', 84, -1),
    -- a statement of the encrypted procedure dbo.usp_Payroll (Archive): fn_get_sql gives no text
    (57, 2288, 0, 0, 'MISCELLANEOUS', '', 6, 1, 77, 3, 4, '2009-07-01 08:45:00', '2009-07-01 09:00:06', 0, 0,
     'runnable', 'HR-01', 'Payroll', 'SELECT INTO', 'svc_payroll', 'CORP\svc_payroll', X'03000600d3070000050505050505050505050505', 36, 120),
    -- a statement of dbo.usp_Reorder (Sales), altered since it started: its offsets lie beyond the current text
    (58, 2300, 0, 0, 'MISCELLANEOUS', '', 5, 1, 12, 1, 2, '2009-07-01 08:50:00', '2009-07-01 09:00:07', 0, 0,
     'runnable', 'WS-030', 'Inventory', 'UPDATE', 'bwhite', 'CORP\bwhite', X'03000500eb030000070707070707070707070707', 200, 300),
    -- a backup: no statement text, but a command and an application
    (59, 2312, 0, 0, 'BACKUPIO', '', 5, 1, 5400, 88000, 25, '2009-07-01 09:00:00', '2009-07-01 09:00:00', 0, 0,
     'suspended', 'DB-01', 'SQLAgent - TSQL JobStep (Job 0x4F2A Step 1)', 'BACKUP DATABASE', 'SQLService', 'CORP\SQLService', X'0000000000000000000000000000000000000000', 0, 0),
    -- an ad hoc statement whose text the server no longer holds
    (60, 2324, 0, 0, 'MISCELLANEOUS', '', 5, 1, 40, 6, 2, '2009-07-01 08:55:00', '2009-07-01 09:00:08', 0, 0,
     'runnable', 'WS-044', 'Reporting', 'DELETE', 'ckent', 'CORP\ckent', X'0200000006060606060606060606060606060606', 0, -1);

-- SQL Server 2005 (9.0): sys.databases, sys.objects (of Sales), sessions, requests, texts and query statistics.

CREATE TABLE sys.databases (
    name VARCHAR(128) NOT NULL,
    database_id INT NOT NULL,
    create_date TIMESTAMP NOT NULL,
    compatibility_level TINYINT NOT NULL,
    state_desc VARCHAR(60) NOT NULL,
    recovery_model_desc VARCHAR(60) NOT NULL
);
INSERT INTO sys.databases VALUES
    ('master', 1, '2003-04-08 09:13:36', 90, 'ONLINE', 'SIMPLE'),
    ('tempdb', 2, '2009-06-30 07:55:12', 90, 'ONLINE', 'SIMPLE'),
    ('model', 3, '2003-04-08 09:13:36', 90, 'ONLINE', 'FULL'),
    ('msdb', 4, '2005-10-14 01:54:05', 90, 'ONLINE', 'SIMPLE'),
    ('Sales', 5, '2007-02-01 10:30:00', 90, 'ONLINE', 'FULL'),
    ('Archive', 6, '2007-02-01 10:35:00', 90, 'ONLINE', 'SIMPLE');

CREATE TABLE sys.objects (
    name VARCHAR(128) NOT NULL,
    object_id INT NOT NULL,
    schema_id INT NOT NULL,
    parent_object_id INT NOT NULL,
    type CHAR(2) NOT NULL,
    type_desc VARCHAR(60) NOT NULL,
    create_date TIMESTAMP NOT NULL,
    modify_date TIMESTAMP NOT NULL
);
INSERT INTO sys.objects VALUES
    ('Customers', 53575229, 1, 0, 'U', 'USER_TABLE', '2007-02-01 10:31:00', '2007-02-01 10:31:00'),
    ('Orders', 69575286, 1, 0, 'U', 'USER_TABLE', '2007-02-01 10:31:00', '2007-02-01 10:31:00'),
    ('usp_GetOrders', 1001, 1, 0, 'P', 'SQL_STORED_PROCEDURE', '2007-02-01 10:32:00', '2008-11-20 16:00:00'),
    ('usp_Reorder', 1003, 1, 0, 'P', 'SQL_STORED_PROCEDURE', '2007-02-01 10:32:00', '2009-07-01 08:58:00');

CREATE TABLE sys.dm_exec_sessions (
    session_id SMALLINT NOT NULL,
    login_time TIMESTAMP NOT NULL,
    host_name VARCHAR(128),
    program_name VARCHAR(128),
    host_process_id INT,
    login_name VARCHAR(128) NOT NULL,
    nt_user_name VARCHAR(128),
    status VARCHAR(30) NOT NULL,
    cpu_time INT NOT NULL,
    reads BIGINT NOT NULL,
    writes BIGINT NOT NULL,
    logical_reads BIGINT NOT NULL,
    is_user_process BIT NOT NULL,
    last_request_start_time TIMESTAMP NOT NULL
);
INSERT INTO sys.dm_exec_sessions VALUES
    (5, '2009-06-30 07:55:10', NULL, NULL, NULL, 'sa', NULL, 'background', 350, 0, 0, 0, 0, '2009-06-30 07:55:10'),
    (51, '2009-07-01 08:00:00', 'WS-017', 'Microsoft SQL Server Management Studio', 4410, 'CORP\jdoe', 'jdoe', 'sleeping', 15, 2, 0, 40, 1, '2009-07-01 08:59:30'),
    (52, '2009-07-01 08:10:00', 'WS-021', 'OrderEntry', 3120, 'CORP\asmith', 'asmith', 'running', 1730, 405, 2, 52000, 1, '2009-07-01 09:00:01'),
    (53, '2009-07-01 08:20:00', 'APP-01', 'OrderEntry', 2260, 'CORP\svc_orders', 'svc_orders', 'running', 830, 120, 4, 9100, 1, '2009-07-01 09:00:02'),
    (54, '2009-07-01 08:21:00', 'APP-02', 'OrderEntry', 2288, 'CORP\svc_orders', 'svc_orders', 'running', 95, 14, 1, 700, 1, '2009-07-01 09:00:03'),
    (55, '2009-07-01 02:00:00', 'APP-03', 'ArchiveJob', 1904, 'CORP\svc_archive', 'svc_archive', 'running', 2200, 905, 610, 88000, 1, '2009-07-01 09:00:04'),
    (56, '2009-07-01 02:05:00', 'APP-03', 'ArchiveJob', 1910, 'CORP\svc_archive', 'svc_archive', 'running', 640, 420, 200, 31000, 1, '2009-07-01 09:00:05'),
    (57, '2009-07-01 08:45:00', 'HR-01', 'Payroll', 5022, 'CORP\svc_payroll', 'svc_payroll', 'running', 77, 3, 0, 150, 1, '2009-07-01 09:00:06'),
    (58, '2009-07-01 08:50:00', 'WS-030', 'Inventory', 6001, 'CORP\bwhite', 'bwhite', 'running', 12, 1, 0, 30, 1, '2009-07-01 09:00:07'),
    (59, '2009-07-01 09:00:00', 'DB-01', 'SQLAgent - TSQL JobStep (Job 0x4F2A Step 1)', 1500, 'CORP\SQLService', 'SQLService', 'running', 5400, 88000, 0, 88000, 1, '2009-07-01 09:00:00'),
    (60, '2009-07-01 08:55:00', 'WS-044', 'Reporting', 7100, 'CORP\ckent', 'ckent', 'running', 40, 6, 3, 800, 1, '2009-07-01 09:00:08');

-- The running requests. nest_level is 0 for a batch and above 0 inside procedures and triggers.
CREATE TABLE sys.dm_exec_requests (
    session_id SMALLINT NOT NULL,
    request_id INT NOT NULL,
    start_time TIMESTAMP NOT NULL,
    status VARCHAR(30) NOT NULL,
    command VARCHAR(16) NOT NULL,
    sql_handle VARBINARY(64),
    statement_start_offset INT,
    statement_end_offset INT,
    plan_handle VARBINARY(64),
    database_id SMALLINT NOT NULL,
    user_id INT NOT NULL,
    blocking_session_id SMALLINT,
    wait_type VARCHAR(60),
    wait_time INT NOT NULL,
    last_wait_type VARCHAR(60) NOT NULL,
    wait_resource VARCHAR(256) NOT NULL,
    open_transaction_count INT NOT NULL,
    cpu_time INT NOT NULL,
    total_elapsed_time INT NOT NULL,
    reads BIGINT NOT NULL,
    writes BIGINT NOT NULL,
    logical_reads BIGINT NOT NULL,
    nest_level INT NOT NULL
);
INSERT INTO sys.dm_exec_requests VALUES
    -- a system task without a handle: not collected
    (5, 0, '2009-06-30 07:55:10', 'background', 'LAZY WRITER', NULL, NULL, NULL, NULL, 1, 1, 0, 'LAZYWRITER_SLEEP', 1000, 'LAZYWRITER_SLEEP', '', 0, 350, 1000, 0, 0, 0, 0),
    -- an ad hoc statement with a WHERE clause
    (52, 0, '2009-07-01 09:00:01', 'running', 'SELECT', X'0200000001010101010101010101010101010101', 0, -1, X'0600050001010101', 5, 1, 0, NULL, 0, 'CXPACKET', '', 0, 1250, 2100, 310, 0, 41000, 0),
    -- two statements of dbo.usp_GetOrders: one handle, two offsets
    (53, 0, '2009-07-01 09:00:02', 'suspended', 'SELECT', X'03000500e9030000020202020202020202020202', 104, 286, X'0500050002020202', 5, 1, 0, 'LCK_M_S', 15, 'LCK_M_S', 'KEY: 5:72057594038321152', 1, 830, 900, 120, 0, 8800, 1),
    (54, 0, '2009-07-01 09:00:03', 'suspended', 'UPDATE', X'03000500e9030000020202020202020202020202', 290, -1, X'0500050002020202', 5, 1, 53, 'LCK_M_X', 1200, 'LCK_M_X', 'KEY: 5:72057594038386688', 1, 95, 1300, 14, 1, 650, 1),
    -- the trigger dbo.trg_ArchiveAudit (Archive) fired by dbo.usp_ArchiveOrders: nesting level 2
    (55, 0, '2009-07-01 09:00:04', 'running', 'INSERT', X'03000600d2070000040404040404040404040404', 142, -1, X'0500060004040404', 6, 1, 0, 'WRITELOG', 3, 'WRITELOG', '', 2, 2200, 2600, 905, 610, 87000, 2),
    -- dbo.usp_ArchiveOrders (Archive): a procedure outside the connection's database
    (56, 0, '2009-07-01 09:00:05', 'suspended', 'INSERT', X'03000600d1070000030303030303030303030303', 84, -1, X'0500060003030303', 6, 1, 0, 'PAGEIOLATCH_SH', 8, 'PAGEIOLATCH_SH', '6:1:2201', 1, 640, 700, 420, 200, 30500, 1),
    -- the encrypted procedure dbo.usp_Payroll (Archive): its text is NULL
    (57, 0, '2009-07-01 09:00:06', 'running', 'SELECT INTO', X'03000600d3070000050505050505050505050505', 36, 120, X'0500060005050505', 6, 1, 0, NULL, 0, 'SOS_SCHEDULER_YIELD', '', 0, 77, 90, 3, 0, 140, 1),
    -- dbo.usp_Reorder (Sales), altered since it started: its offsets lie beyond the current text
    (58, 0, '2009-07-01 09:00:07', 'running', 'UPDATE', X'03000500eb030000070707070707070707070707', 200, 300, X'0500050007070707', 5, 1, 0, NULL, 0, 'SOS_SCHEDULER_YIELD', '', 1, 12, 20, 1, 0, 28, 1),
    -- a backup: a batch at nesting level 0
    (59, 0, '2009-07-01 09:00:00', 'suspended', 'BACKUP DATABASE', X'0200000008080808080808080808080808080808', 0, -1, NULL, 5, 1, 0, 'BACKUPIO', 40, 'BACKUPIO', '', 0, 5400, 9000, 88000, 0, 88000, 0),
    -- an ad hoc statement whose text the server no longer holds
    (60, 0, '2009-07-01 09:00:08', 'running', 'DELETE', X'0200000006060606060606060606060606060606', 0, -1, X'0600050006060606', 5, 1, 0, NULL, 0, 'MISCELLANEOUS', '', 1, 40, 45, 6, 3, 780, 0);

-- The texts by handle (on the real server sys.dm_exec_sql_text(sql_handle)): the whole batch or module; NULL for an
-- encrypted module. No row for the handle 0x0200...0606 (flushed from the cache).
CREATE TABLE sys.dm_exec_sql_text (
    sql_handle VARBINARY(64) NOT NULL PRIMARY KEY,
    dbid SMALLINT,
    objectid INT,
    number SMALLINT,
    encrypted BIT NOT NULL,
    text VARCHAR(8000)
);
INSERT INTO sys.dm_exec_sql_text VALUES
    (X'0200000001010101010101010101010101010101', NULL, NULL, NULL, 0,
     'SELECT c.name, c.city FROM dbo.Customers c WHERE c.city = ''Boston'' ORDER BY c.name'),
    (X'03000500e9030000020202020202020202020202', 5, 1001, 1, 0,
     'CREATE PROCEDURE dbo.usp_GetOrders @customer INT AS
SELECT o.id, o.total FROM dbo.Orders o WHERE o.customer_id = @customer AND o.status = ''open''
UPDATE dbo.Customers SET last_seen = GETDATE() WHERE id = @customer'),
    (X'03000600d1070000030303030303030303030303', 6, 2001, 1, 0,
     'CREATE PROCEDURE dbo.usp_ArchiveOrders AS
INSERT INTO dbo.OrdersArchive SELECT * FROM Sales.dbo.Orders WHERE created < DATEADD(year, -1, GETDATE())'),
    (X'03000600d2070000040404040404040404040404', 6, 2002, 1, 0,
     'CREATE TRIGGER dbo.trg_ArchiveAudit ON dbo.OrdersArchive FOR INSERT AS
INSERT INTO dbo.AuditLog (table_name, row_count, logged) SELECT ''OrdersArchive'', COUNT(*), GETDATE() FROM inserted'),
    (X'03000600d3070000050505050505050505050505', 6, 2003, 1, 1, NULL),
    (X'03000500eb030000070707070707070707070707', 5, 1003, 1, 0,
     'CREATE PROCEDURE dbo.usp_Reorder AS
SELECT 1'),
    (X'0200000008080808080808080808080808080808', NULL, NULL, NULL, 0,
     'BACKUP DATABASE Sales TO DISK = ''E:\Backup\Sales.bak'' WITH INIT');

-- SQL Server 2000's ::fn_get_sql(sql_handle) gives the same columns.
CREATE VIEW fn_get_sql AS SELECT sql_handle, dbid, objectid, number, encrypted, text FROM sys.dm_exec_sql_text;

-- The statistics of the cached statements, one row per statement and plan. The last row's statement is not
-- running, so no session registers it.
CREATE TABLE sys.dm_exec_query_stats (
    sql_handle VARBINARY(64) NOT NULL,
    statement_start_offset INT NOT NULL,
    statement_end_offset INT NOT NULL,
    plan_generation_num BIGINT NOT NULL,
    plan_handle VARBINARY(64) NOT NULL,
    creation_time TIMESTAMP NOT NULL,
    last_execution_time TIMESTAMP NOT NULL,
    execution_count BIGINT NOT NULL,
    total_worker_time BIGINT NOT NULL,
    total_physical_reads BIGINT NOT NULL,
    total_logical_writes BIGINT NOT NULL,
    total_logical_reads BIGINT NOT NULL,
    total_elapsed_time BIGINT NOT NULL
);
INSERT INTO sys.dm_exec_query_stats VALUES
    (X'0200000001010101010101010101010101010101', 0, -1, 1, X'0600050001010101', '2009-07-01 07:00:00', '2009-07-01 09:00:01', 412, 51500000, 9200, 0, 16800000, 86000000),
    (X'0200000001010101010101010101010101010101', 0, -1, 1, X'0600050001010102', '2009-07-01 08:30:00', '2009-07-01 08:59:00', 38, 4200000, 700, 0, 1500000, 7100000),
    (X'03000500e9030000020202020202020202020202', 104, 286, 3, X'0500050002020202', '2009-06-30 22:00:00', '2009-07-01 09:00:02', 15320, 9800000, 1200, 0, 4600000, 31000000),
    (X'03000500e9030000020202020202020202020202', 290, -1, 3, X'0500050002020202', '2009-06-30 22:00:00', '2009-07-01 09:00:03', 15318, 2100000, 40, 15300, 61000, 52000000),
    (X'03000600d1070000030303030303030303030303', 84, -1, 1, X'0500060003030303', '2009-07-01 02:05:00', '2009-07-01 09:00:05', 3, 1900000, 1260, 600, 91500, 2400000),
    (X'03000600d2070000040404040404040404040404', 142, -1, 1, X'0500060004040404', '2009-07-01 02:05:00', '2009-07-01 09:00:04', 5, 2500000, 900, 1830, 87000, 3100000),
    (X'03000600d3070000050505050505050505050505', 36, 120, 2, X'0500060005050505', '2009-06-01 00:00:00', '2009-07-01 09:00:06', 21, 160000, 60, 0, 2900, 190000),
    (X'0200000009090909090909090909090909090909', 0, -1, 1, X'0600050009090909', '2009-07-01 06:00:00', '2009-07-01 06:30:00', 2, 30000, 10, 0, 500, 45000);
