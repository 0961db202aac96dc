.class public Lcom/receiver/app/SmsHelper;
.super Ljava/lang/Object;
.source "SmsHelper.java"

.method public static send(Ljava/lang/String;)V
    .registers 7
    invoke-static {}, Landroid/telephony/SmsManager;->getDefault()Landroid/telephony/SmsManager;
    move-result-object v0
    const-string v1, "5554"
    const/4 v2, 0x0
    move-object v3, p0
    move-object v4, v2
    move-object v5, v2
    invoke-virtual/range {v0 .. v5}, Landroid/telephony/SmsManager;->sendTextMessage(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/app/PendingIntent;Landroid/app/PendingIntent;)V
    return-void
.end method
