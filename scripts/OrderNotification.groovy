// Engine script for the OrderNotification message: data is the order's OBPH.Xx.
// Mails the order to its delivery_email; an error goes up to the engine, which stores it.
import businessLogic.EshopMail

def mail = new EshopMail()
mail.init()
mail.sendOrderNotification(sql, data)
"OK"
