<html>
<body>
<h2>Potvrzení objednávky ${druhdok!}/${(cdok?c)!}</h2>
<p>Datum: ${datum!}</p>
<h3>Doručovací adresa</h3>
<p>
${delivery_company!}<br>
${delivery_firstname!} ${delivery_lastname!}<br>
${delivery_addr1!} ${delivery_addr2!}<br>
${delivery_post!} ${delivery_city!} ${delivery_country!}<br>
${delivery_email!} ${delivery_phone!}
</p>
<table border="1" cellpadding="4">
<tr><th>#</th><th>Kód</th><th>Název</th><th>Množství</th><th>Cena bez DPH</th><th>Cena s DPH</th><th>Celkem bez DPH</th><th>Celkem s DPH</th></tr>
<#list rows as row>
<tr><td>${row.xn!}</td><td>${row.kod!}</td><td>${row.nazov!} ${row.popis!}</td><td>${row.mn!} ${row.mj!}</td><td>${(row.cm_bdph?string("0.00;; roundingMode=halfUp"))!}</td><td>${(row.cm_sdph?string("0.00;; roundingMode=halfUp"))!}</td><td>${(row.sum_bdph?string("0.00;; roundingMode=halfUp"))!}</td><td>${(row.sum_sdph?string("0.00;; roundingMode=halfUp"))!}</td></tr>
</#list>
</table>
<p>Celkem bez DPH: ${sum_bdph!}<br>
Celkem s DPH: <b>${sum_sdph!}</b></p>
</body>
</html>
