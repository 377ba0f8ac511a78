-- SQL repository rows of project DEMO2 (statements separated by a line holding only "/").
-- CICS region CICSA, shared with DEMO: program EXTPGM and transaction EXTR run there.
INSERT INTO MFCICSInfo VALUES (1, 'CICSA')
/
INSERT INTO MFCICSList VALUES (1, 1, 'EXTLIST')
/
INSERT INTO MFCICSListVsGroup VALUES (1, 1)
/
INSERT INTO MFCICSGroup VALUES (1, 'EXTGRP')
/
INSERT INTO MFCICSGroupVsEntity VALUES (1, 1, 1), (1, 2, 2)
/
INSERT INTO MFCICSGroupVsEntityLinks VALUES (1, 1, NULL, NULL, NULL), (2, NULL, 1, NULL, NULL)
/
INSERT INTO MFCICSProgram VALUES (1, 'EXTPGM')
/
INSERT INTO MFCICSTransaction VALUES (1, 'EXTR')
/
INSERT INTO Sources VALUES (1, 1, 'EXTPGM', 'DEMO2/cobol/EXTPGM.cbl'), (2, 1, 'EXTSUB', 'DEMO2/cobol/EXTSUB.cbl')
/
INSERT INTO ProgramSources VALUES (1, 1), (2, 2)
/
