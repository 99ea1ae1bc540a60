INSERT INTO C_SKCENSKUP VALUES ('001','EUR'), ('ZAKLAD','EUR');
INSERT INTO FIRMY (Xx,Firma,Pobocka,Nazov1,Nazov2,Ulica,Psc,Mesto,Stat,Email,Telefon,Censkup,Odbskup,Zlava) VALUES
 ('C100','C100',null,'Alfa s.r.o.','Ján Novák','Hlavná 1','81101','Bratislava','SK','alfa@localhost','0901111111','001','VO',5),
 ('C200/01','C200','01','Beta a.s.','Pobočka 01','Dlhá 2','04001','Košice','SK','beta@localhost',null,null,null,null);
UPDATE FIRMY SET Delivery_company='Beta sklad', Delivery_name='Peter Malý', Delivery_addr1='Skladová 9', Delivery_post='04011', Delivery_city='Košice', Delivery_country='SK' WHERE Xx='C200/01';
INSERT INTO TOVARY (Xx,Nazov,Mj,Jmj,Jkoef,Jhm,Druh,Spedicia) VALUES
 ('P1','Farba biela 1L','ks','L',1,1.2,'FARBY','DPD,PPL'),
 ('P2','Štetec 50mm','ks','ks',1,0.1,'NARADIE','DPD,PPL,OSOBNE'),
 ('BASE1','Báza tónovacia 1L','ks','L',1,1.1,'FARBY','DPD'),
 ('COL-R','Pigment červený','L','L',1,0,'PIGMENT',null),
 ('COL-B','Pigment modrý','L','L',1,0,'PIGMENT',null),
 ('DPD-1','Doprava DPD do 5 kg','ks','ks',1,0,'DOPRAVA',null),
 ('DPD-2','Doprava DPD do 30 kg','ks','ks',1,0,'DOPRAVA',null),
 ('PPL-1','Doprava PPL do 10 kg','ks','ks',1,0,'DOPRAVA',null);
INSERT INTO TOVCENY (Xx,Kod,Censkup,Typceny,Datum_od,Datum_do,Cm_bdph,Cm_sdph,Sadzba_dph,Zl_typ,Zl_t) VALUES
 ('TC1','P1','001','A',DATE '2020-01-01',DATE '2030-12-31',10,12.3,23,'C',0),
 ('TC2','P2','001','A',DATE '2020-01-01',DATE '2030-12-31',4,4.92,23,'B',10),
 ('TC3','P1','ZAKLAD','A',DATE '2020-01-01',DATE '2030-12-31',11,13.53,23,'C',0),
 ('TC4','P2','ZAKLAD','A',DATE '2020-01-01',DATE '2030-12-31',5,6.15,23,'C',0),
 ('TC5','BASE1','001','A',DATE '2020-01-01',DATE '2030-12-31',20,24.6,23,'C',0),
 ('TC6','COL-R','001','A',DATE '2020-01-01',DATE '2030-12-31',100,123,23,'A',0),
 ('TC7','COL-B','001','A',DATE '2020-01-01',DATE '2030-12-31',200,246,23,'A',0),
 ('TC8','DPD-1','001','A',DATE '2020-01-01',DATE '2030-12-31',4,4.92,23,'A',0),
 ('TC9','DPD-2','001','A',DATE '2020-01-01',DATE '2030-12-31',8,9.84,23,'A',0),
 ('TC10','PPL-1','001','A',DATE '2020-01-01',DATE '2030-12-31',5,6.15,23,'A',0);
INSERT INTO TOVBARCODE VALUES ('B1','8580000000011','P1','A');
INSERT INTO SKZLAV VALUES ('Z1','FARBY','VO',3);
INSERT INTO SKDISP VALUES ('D1','P1','S01',25), ('D2','BASE1','S01',3), ('D3','P1','S02',7);
INSERT INTO ADRESA VALUES ('101','S01');
INSERT INTO C_SPEDICIA VALUES ('DPD','DPD kuriér'), ('PPL','PPL'), ('OSOBNE','Osobný odber');
INSERT INTO C_SPEDCENY VALUES ('SC1','DPD',5,'DPD-1'), ('SC2','DPD',30,'DPD-2'), ('SC3','PPL',10,'PPL-1');
INSERT INTO TOVPROMOH (Xx,Nazov,Datum_od,Datum_do,Pouzitie,Flttovar,Fltfirma,Typ,Zlava) VALUES
 ('KUPON10','Zľava 10 % na farby',DATE '2020-01-01',DATE '2030-12-31','C','T.Druh=''FARBY''',null,'P',10),
 ('STARY','Starý kupón',DATE '2020-01-01',DATE '2020-12-31','A',null,null,'P',5),
 ('POUZITY','Použitý kupón',DATE '2020-01-01',DATE '2030-12-31','C',null,null,'P',5);
INSERT INTO TOVPROMOU VALUES ('U1','POUZITY','C200/01');
INSERT INTO X_COLORCODE VALUES ('X1','RED','COL-R'), ('X2','BLUE','COL-B');
INSERT INTO PCKASALIST VALUES ('K1','S01'), ('K2','S01'), ('K3','S02');
