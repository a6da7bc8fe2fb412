/*
 * Small working replacement for the app's own API server, which cannot be had here. It serves every
 * endpoint of ServerInterface under the same base path on 127.0.0.1, keeps customers, sign-in keys,
 * orders, payments and notifications in memory, and reads the shops with their categories, products
 * and variants from seed.json beside it, which stands in for what the shops' side enters. The OTP
 * goes to the server's log, which stands in for the SMS gateway.
 * Run alone: see the README; tests start it themselves on a free port.
 */
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

const val BASE_PATH = "/talrarex_new/api/index.php/customer/"

class ApiServer(private val seed: JsonObject, port: Int = 0, private val log: (String) -> Unit = { println(it) }) {

    private class Customer(val id: String, val mobile: String) {
        var firstname = ""
        var lastname = ""
        var email = ""
        var image = ""
        var isProfile = "0"
    }

    private class Order(val id: String, val customerId: String, val vendorId: String, val total: BigDecimal, val products: JsonArray) {
        val date = now()
    }

    private class Payment(val id: String, val customerId: String, val vendorId: String, val amount: BigDecimal) {
        val date = now()
        var state = "Pending"
    }

    private class Notification(val id: String, val customerId: String, val vendorId: String, val text: String, val type: String) {
        val date = now()
    }

    private class Part(val fileName: String?, val bytes: ByteArray)

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val merchantKey = UUID.randomUUID().toString()
    private var nextId = 1
    private val otps = HashMap<String, String>()
    private val customers = ArrayList<Customer>()
    private val keys = HashMap<String, Customer>()
    private val orders = ArrayList<Order>()
    private val payments = ArrayList<Payment>()
    private val notifications = ArrayList<Notification>()
    private val images = HashMap<String, ByteArray>()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}$BASE_PATH"

    init {
        http.createContext(BASE_PATH) { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val endpoint = exchange.requestURI.path.removePrefix(BASE_PATH)
            if (endpoint.startsWith("uploads/")) {
                val image = images[endpoint.removePrefix("uploads/")]
                if (image == null) send(exchange, 404, "image/jpeg", ByteArray(0))
                else send(exchange, 200, "image/jpeg", image)
                return
            }
            val body = exchange.requestBody.readBytes()
            val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            val params = parseForm(exchange.requestURI.rawQuery ?: "")
            val parts = HashMap<String, Part>()
            if (contentType.startsWith("multipart/form-data")) parts.putAll(parseMultipart(contentType, body))
            else params.putAll(parseForm(String(body, Charsets.UTF_8)))

            val reply = when (endpoint) {
                "customer_login" -> login(params)
                "otp_verify" -> verify(params)
                else -> {
                    val customer = keys[exchange.requestHeaders.getFirst("Authorization") ?: ""]
                    if (customer == null) reply("2", "Access denied: please sign in again")
                    else signedIn(endpoint, customer, params, parts, exchange)
                }
            }
            if (reply == null) send(exchange, 404, "text/plain", "Not found".toByteArray())
            else send(exchange, 200, "application/json", reply.toString().toByteArray())
        } catch (e: Exception) {
            log("Error: $e")
            send(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun signedIn(endpoint: String, customer: Customer, params: Map<String, String>, parts: Map<String, Part>, exchange: HttpExchange): JsonObject? {
        val param = { name: String -> params[name] ?: "" }
        return when (endpoint) {
            "customer_logout" -> {
                keys.values.removeAll { it === customer }
                reply("1", "Logged out")
            }
            "set_profile" -> {
                if (param("firstname").isBlank() || param("lastname").isBlank()) return reply("0", "First and last name are needed")
                customer.firstname = param("firstname").trim()
                customer.lastname = param("lastname").trim()
                customer.email = param("email").trim()
                customer.isProfile = "1"
                reply("1", "Profile saved", profile(customer))
            }
            "customer_profile" -> reply("1", "Profile", profile(customer))
            "profile_image" -> {
                val file = parts["userfile"] ?: return reply("0", "No image was sent")
                val name = "${customer.id}_${nextId++}_${file.fileName ?: "image.jpg"}"
                images[name] = file.bytes
                customer.image = "http://${exchange.requestHeaders.getFirst("Host")}${BASE_PATH}uploads/$name"
                reply("1", "Image uploaded", JsonObject().apply { addProperty("image", customer.image) })
            }
            "customer_home" -> {
                val data = JsonObject()
                data.addProperty("androidVersionName", seed.get("androidVersionName").asString)
                val dealt = dealtWith(customer)
                data.add("shop_list", shopsJson(shops().filter { vendorId(it) in dealt }, customer, "venderId"))
                data.add("near_shop", shopsJson(nearby(param("shop_lat"), param("shop_long")), customer, "vendorid"))
                reply("1", "Home", data)
            }
            "near_by_shop" -> reply("1", "Nearby shops", shopsJson(nearby(param("shop_lat"), param("shop_long")), customer, "vendorid"))
            "vendor_product_list" -> {
                val shop = shop(param("vendor_id")) ?: return reply("0", "Shop not found")
                reply("1", "Products", JsonArray().apply {
                    for (category in shop.getAsJsonArray("categories").map { it.asJsonObject }) {
                        add(JsonObject().apply {
                            addProperty("cat_id", category.get("id").asString)
                            addProperty("cat_name", category.get("name").asString)
                            add("product", JsonArray().apply {
                                for (product in category.getAsJsonArray("products").map { it.asJsonObject }) {
                                    add(JsonObject().apply {
                                        addProperty("productid", product.get("id").asString)
                                        addProperty("product_name", product.get("name").asString)
                                        addProperty("product_image", product.get("image").asString)
                                        add("product_variant", JsonArray().apply {
                                            for (variant in product.getAsJsonArray("variants").map { it.asJsonObject }) {
                                                add(JsonObject().apply {
                                                    addProperty("id", variant.get("id").asString)
                                                    addProperty("variant_name", variant.get("name").asString)
                                                    addProperty("variant_price", variant.get("price").asString)
                                                })
                                            }
                                        })
                                    })
                                }
                            })
                        })
                    }
                })
            }
            "add_order" -> addOrder(customer, param("vendor_id"), param("product_data"), param("other_amount"))
            "customer_order_list" -> {
                val vendorId = param("vendor_id")
                val data = JsonObject()
                data.addProperty("balance", money(balance(customer.id, vendorId)))
                if (param("isPayment") == "1") {
                    val list = payments.filter { it.customerId == customer.id && it.vendorId == vendorId }.reversed()
                    data.addProperty("total_payment_amount", money(list.filter { it.state == "Paid" }.sumOf { it.amount }))
                    data.add("payment_data", JsonArray().apply {
                        list.forEach { payment ->
                            add(JsonObject().apply {
                                addProperty("id", payment.id)
                                addProperty("pointtype", payment.state)
                                addProperty("balance", money(payment.amount))
                                addProperty("createdate", payment.date)
                            })
                        }
                    })
                } else {
                    val list = orders.filter { it.customerId == customer.id && it.vendorId == vendorId }.reversed()
                    data.addProperty("total_order_amount", money(list.sumOf { it.total }))
                    data.add("order_data", JsonArray().apply {
                        list.forEach { order ->
                            add(JsonObject().apply {
                                addProperty("id", order.id)
                                addProperty("ordernumber", "TLX${order.id.padStart(4, '0')}")
                                addProperty("placeddate", order.date)
                                addProperty("total", money(order.total))
                                add("product_data", order.products)
                            })
                        }
                    })
                }
                reply("1", "Orders", data)
            }
            "add_paytm_money" -> {
                val shop = shop(param("vendor_id")) ?: return reply("0", "Shop not found")
                val amount = param("amount").toBigDecimalOrNull()
                if (amount == null || amount.signum() <= 0) return reply("0", "Enter a valid amount")
                val payment = Payment("${nextId++}", customer.id, vendorId(shop), amount)
                payments.add(payment)
                reply("1", "Payment started", JsonObject().apply { addProperty("payment_id", payment.id) })
            }
            "generate_paytm_checksum" -> {
                val payment = pendingPayment(customer, param("order_id")) ?: return reply("0", "Payment not found")
                if (param("txnAmount").toBigDecimalOrNull()?.compareTo(payment.amount) != 0) return reply("0", "Amount does not match the payment")
                val fields = listOf(merchantKey, payment.id, customer.id, param("mobileNo"), param("email"), param("txnAmount"))
                val checksum = MessageDigest.getInstance("SHA-256").digest(fields.joinToString("|").toByteArray())
                    .joinToString("") { "%02x".format(it) }
                reply("1", "Checksum", JsonObject().apply { addProperty("paytmChecksum", checksum) })
            }
            "verify_paytm_money" -> {
                val payment = pendingPayment(customer, param("payment_id")) ?: return reply("0", "Payment not found")
                val shopName = shop(payment.vendorId)?.get("name")?.asString ?: ""
                if (param("payment_status") == "TXN_SUCCESS") {
                    payment.state = "Paid"
                    notify(customer, payment.vendorId, "Payment of ₹ ${money(payment.amount)} to $shopName received", "add_payment")
                } else {
                    payment.state = "Failed"
                    notify(customer, payment.vendorId, "Payment of ₹ ${money(payment.amount)} to $shopName failed", "cancel_payment")
                }
                reply("1", "Payment ${payment.state.lowercase()}", JsonObject().apply { addProperty("payment_status", payment.state) })
            }
            "get_notification" -> reply("1", "Notifications", JsonObject().apply {
                add("notification_data", JsonArray().apply {
                    notifications.filter { it.customerId == customer.id }.reversed().forEach { notification ->
                        add(JsonObject().apply {
                            addProperty("intId", notification.id)
                            addProperty("textData", notification.text)
                            addProperty("createdate", notification.date)
                            addProperty("customer_id", notification.customerId)
                            addProperty("vendor_id", notification.vendorId)
                            addProperty("is_read", "0")
                            addProperty("type", notification.type)
                        })
                    }
                })
            })
            else -> null
        }
    }

    private fun login(params: Map<String, String>): JsonObject {
        val mobile = params["mobile"] ?: ""
        if (!mobile.matches(Regex("\\d{10}"))) return reply("0", "Enter a valid 10 digit mobile number")
        val otp = Random.nextInt(1000, 10000).toString()
        otps[mobile] = otp
        log("SMS to $mobile: OTP $otp")
        return reply("1", "OTP sent", JsonObject().apply { addProperty("mobile", mobile) })
    }

    private fun verify(params: Map<String, String>): JsonObject {
        val mobile = params["mobile"] ?: ""
        if (otps[mobile] == null || otps[mobile] != params["otp"]) return reply("0", "Invalid OTP")
        otps.remove(mobile)
        val customer = customers.find { it.mobile == mobile } ?: Customer("${nextId++}", mobile).also { customers.add(it) }
        val key = UUID.randomUUID().toString().replace("-", "")
        keys[key] = customer
        return reply("1", "Verified", profile(customer)).apply { addProperty("key", key) }
    }

    private fun addOrder(customer: Customer, vendorId: String, productData: String, otherAmount: String): JsonObject {
        val shop = shop(vendorId) ?: return reply("0", "Shop not found")
        val other = (if (otherAmount.isBlank()) "0" else otherAmount).toBigDecimalOrNull()
        if (other == null || other.signum() < 0) return reply("0", "Enter a valid amount")
        val requested = if (productData.isBlank()) JsonArray() else JsonParser().parse(productData).asJsonArray
        val catalog = shop.getAsJsonArray("categories").flatMap { it.asJsonObject.getAsJsonArray("products") }.map { it.asJsonObject }

        var total = other
        val products = JsonArray()
        for (request in requested.map { it.asJsonObject }) {
            val product = catalog.find { it.get("id").asString == text(request.get("product_id")) }
                ?: return reply("0", "Product not found")
            val variants = JsonArray()
            var productTotal = BigDecimal.ZERO
            var productQuantity = 0
            for (variantRequest in request.getAsJsonArray("variant_data").map { it.asJsonObject }) {
                val variant = product.getAsJsonArray("variants").map { it.asJsonObject }
                    .find { it.get("id").asString == text(variantRequest.get("variant_id")) } ?: return reply("0", "Variant not found")
                val quantity = text(variantRequest.get("quantity")).toIntOrNull()
                if (quantity == null || quantity <= 0) return reply("0", "Invalid quantity")
                val price = variant.get("price").asBigDecimal
                productTotal += price * quantity.toBigDecimal()
                productQuantity += quantity
                variants.add(JsonObject().apply {
                    addProperty("variant_name", variant.get("name").asString)
                    addProperty("quantity", quantity.toString())
                    addProperty("variant_price", money(price))
                })
            }
            if (variants.size() == 0) continue
            total += productTotal
            products.add(orderProduct(product.get("name").asString, productTotal, productQuantity).apply { add("variant", variants) })
        }
        if (other.signum() > 0) products.add(orderProduct("Other amount", other, 1).apply { addProperty("variant", "") })
        if (total.signum() <= 0) return reply("0", "Nothing to order")

        val order = Order("${nextId++}", customer.id, vendorId(shop), total, products)
        orders.add(order)
        notify(customer, order.vendorId, "Purchase of ₹ ${money(total)} at ${shop.get("name").asString} added", "order")
        return reply("1", "Order placed", JsonObject().apply { addProperty("order_id", order.id) })
    }

    private fun orderProduct(name: String, price: BigDecimal, quantity: Int) = JsonObject().apply {
        addProperty("productname", name)
        addProperty("price", money(price))
        addProperty("quantity", quantity.toString())
    }

    private fun pendingPayment(customer: Customer, id: String) =
        payments.find { it.id == id && it.customerId == customer.id && it.state == "Pending" }

    private fun notify(customer: Customer, vendorId: String, text: String, type: String) {
        notifications.add(Notification("${nextId++}", customer.id, vendorId, text, type))
    }

    /** The vendors of the shops where the customer has bought or paid. */
    private fun dealtWith(customer: Customer): Set<String> =
        (orders.filter { it.customerId == customer.id }.map { it.vendorId } +
            payments.filter { it.customerId == customer.id && it.state == "Paid" }.map { it.vendorId }).toSet()

    /** Successful payments raise the balance at a shop and purchases lower it. */
    private fun balance(customerId: String, vendorId: String): BigDecimal =
        payments.filter { it.customerId == customerId && it.vendorId == vendorId && it.state == "Paid" }.sumOf { it.amount } -
            orders.filter { it.customerId == customerId && it.vendorId == vendorId }.sumOf { it.total }

    private fun profile(customer: Customer) = JsonObject().apply {
        addProperty("id", customer.id)
        addProperty("mobile", customer.mobile)
        addProperty("firstname", customer.firstname)
        addProperty("lastname", customer.lastname)
        addProperty("email", customer.email)
        addProperty("image", customer.image)
        addProperty("is_profile", customer.isProfile)
        val vendors = dealtWith(customer)
        addProperty("balance", money(vendors.fold(BigDecimal.ZERO) { sum, vendor -> sum + balance(customer.id, vendor) }))
        addProperty("vendor_count", vendors.size.toString())
    }

    private fun shops() = seed.getAsJsonArray("shops").map { it.asJsonObject }

    private fun shop(vendorId: String) = shops().find { vendorId(it) == vendorId }

    private fun vendorId(shop: JsonObject) = shop.get("vendorId").asString

    /** The shops as the app reads them; the two lists spell the vendor id's key differently. */
    private fun shopsJson(list: List<JsonObject>, customer: Customer, vendorKey: String) = JsonArray().apply {
        for (shop in list) {
            add(JsonObject().apply {
                addProperty("shopId", shop.get("id").asString)
                addProperty("shopName", shop.get("name").asString)
                addProperty("shopImage", shop.get("image").asString)
                addProperty("shopMobile", shop.get("mobile").asString)
                addProperty("shopAddress", shop.get("address").asString)
                addProperty(vendorKey, vendorId(shop))
                addProperty("balance", money(balance(customer.id, vendorId(shop))))
            })
        }
    }

    /** Shops within the seed's nearbyKm of the given point, nearest first. */
    private fun nearby(lat: String, lng: String): List<JsonObject> {
        val latitude = lat.toDoubleOrNull() ?: return emptyList()
        val longitude = lng.toDoubleOrNull() ?: return emptyList()
        return shops().map { it to distanceKm(latitude, longitude, it.get("latitude").asDouble, it.get("longitude").asDouble) }
            .filter { it.second <= seed.get("nearbyKm").asDouble }.sortedBy { it.second }.map { it.first }
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    private fun reply(status: String, message: String, data: JsonElement? = null) = JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        if (data != null) add("data", data)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        for (pair in text.split("&").filter { it.isNotEmpty() }) {
            val name = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            map[name] = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
        return map
    }

    private fun parseMultipart(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
        val text = String(body, Charsets.ISO_8859_1)
        val parts = HashMap<String, Part>()
        for (section in text.split(boundary).drop(1)) {
            if (section.startsWith("--")) break
            val headers = section.substringBefore("\r\n\r\n")
            val content = section.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            parts[name] = Part(fileName, content.toByteArray(Charsets.ISO_8859_1))
        }
        return parts
    }

    private fun text(element: JsonElement?) = if (element == null || element.isJsonNull) "" else element.asString

    companion object {
        fun now(): String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date())

        fun money(value: BigDecimal): String = value.setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        fun readSeed(path: String): JsonObject = JsonParser().parse(File(path).readText()).asJsonObject
    }
}

/** Runs the server alone: arguments [port] [seed file]. */
fun main(args: Array<String>) {
    val server = ApiServer(ApiServer.readSeed(args.getOrElse(1) { "stubs/apiserver/seed.json" }), args.getOrElse(0) { "8080" }.toInt())
    server.start()
    println("API server at ${server.baseUrl}")
    Thread.currentThread().join()
}
