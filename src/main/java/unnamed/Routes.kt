package unnamed

import java.math.BigInteger
import java.net.InetAddress

/** One IPv4 or IPv6 prefix, as VpnService.Builder.addRoute takes it. */
data class Cidr(val address: InetAddress, val prefixLength: Int)

/** Ranges kept off the tunnel: local, link-local and multicast. None covers the TUN's own addresses. */
object ExcludedRoutes {
    val ipv4 = listOf(
        "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4", "255.255.255.255/32",
    )
    val ipv6 = listOf("::1/128", "fe80::/10", "ff00::/8")
}

/** Parses "address/prefix" (a literal address, no lookup); the address is masked to the prefix. */
fun parseCidr(text: String): Cidr {
    val slash = text.indexOf('/')
    val address = InetAddress.getByName(text.substring(0, slash))
    return cidrOf(address.address, text.substring(slash + 1).toInt())
}

/** The prefixes that cover [base] minus every prefix in [excluded] (of the same family). */
fun excludeRoutes(base: Cidr, excluded: List<Cidr>): List<Cidr> {
    val out = ArrayList<Cidr>()
    val bits = base.address.address.size * 8
    val cut = excluded.filter { it.address.address.size * 8 == bits }
    fun split(start: BigInteger, prefix: Int) {
        val part = cidrOf(start.toBytes(bits / 8), prefix)
        when {
            cut.any { contains(it, part) } -> Unit
            cut.none { contains(part, it) } -> out += part
            else -> {
                split(start, prefix + 1)
                split(start.setBit(bits - prefix - 1), prefix + 1)
            }
        }
    }
    split(BigInteger(1, base.address.address), base.prefixLength)
    return out
}

private fun contains(outer: Cidr, inner: Cidr): Boolean {
    if (outer.prefixLength > inner.prefixLength) return false
    val bits = outer.address.address.size * 8
    val shift = bits - outer.prefixLength
    return BigInteger(1, outer.address.address).shiftRight(shift) ==
        BigInteger(1, inner.address.address).shiftRight(shift)
}

private fun cidrOf(bytes: ByteArray, prefixLength: Int): Cidr {
    val bits = bytes.size * 8
    val value = BigInteger(1, bytes).shiftRight(bits - prefixLength).shiftLeft(bits - prefixLength)
    return Cidr(InetAddress.getByAddress(value.toBytes(bytes.size)), prefixLength)
}

private fun BigInteger.toBytes(size: Int): ByteArray {
    val raw = toByteArray()
    return ByteArray(size) { i -> raw.getOrElse(raw.size - size + i) { 0 } }
}
