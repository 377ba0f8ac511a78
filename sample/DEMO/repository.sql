-- SQL repository rows of project DEMO (statements separated by a line holding only "/").
-- CICS region CICSA: list 1, group 1, with programs PAYROLL and INQPGM, transaction TRN1, file EMPFILE and map INQMAP.
INSERT INTO MFCICSInfo VALUES (1, 'CICSA')
/
INSERT INTO MFCICSList VALUES (1, 1, 'PAYLIST')
/
INSERT INTO MFCICSListVsGroup VALUES (1, 1)
/
INSERT INTO MFCICSGroup VALUES (1, 'PAYGRP')
/
INSERT INTO MFCICSGroupVsEntity VALUES (1, 1, 1), (1, 2, 1), (1, 3, 2), (1, 4, 0), (1, 5, 3)
/
INSERT INTO MFCICSGroupVsEntityLinks VALUES (1, 1, NULL, NULL, NULL), (2, 2, NULL, NULL, NULL), (3, NULL, 1, NULL, NULL),
	(4, NULL, NULL, 1, NULL), (5, NULL, NULL, NULL, 1)
/
INSERT INTO MFCICSProgram VALUES (1, 'PAYROLL'), (2, 'INQPGM')
/
INSERT INTO MFCICSTransaction VALUES (1, 'TRN1')
/
INSERT INTO MFCICSFile VALUES (1, 'EMPFILE')
/
INSERT INTO MFCICSMap VALUES (1, 'INQMAP')
/
-- Sources: programs (graph sid), the copybook PAYREC used by PAYROLL, JCL jobs, the BMS map set INQSET.
INSERT INTO Sources VALUES (1, 1, 'PAYROLL', 'DEMO/cobol/PAYROLL.cbl'), (2, 1, 'CALCTAX', 'DEMO/cobol/CALCTAX.cbl'),
	(3, 2, 'PRTRPT', 'DEMO/pli/PRTRPT.pli'), (4, 1, 'DATEUTIL', 'DEMO/cobol/DATEUTIL.cbl'), (5, 8, 'ASMMAIN', 'DEMO/asm/ASMMAIN.asm'),
	(6, 1, 'INQPGM', 'DEMO/cobol/INQPGM.cbl'), (7, 1, 'IMSPGM', 'DEMO/cobol/IMSPGM.cbl'), (8, 13, 'PAYREC', 'DEMO/copy/PAYREC.cpy'),
	(9, 22, 'PAYJOB', 'DEMO/jcl/PAYJOB.jcl'), (10, 22, 'RPTJOB', 'DEMO/jcl/RPTJOB.jcl'), (11, 6, 'INQSET', 'DEMO/bms/INQSET.bms')
/
INSERT INTO ProgramSources VALUES (1, 1), (1, 8), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (7, 7)
/
INSERT INTO JobSources VALUES (100, 9), (101, 10)
/
INSERT INTO ScreenMapSources VALUES ('INQSET', 11)
/
