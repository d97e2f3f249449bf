/*
 * Shows a list of network services of one DNS-SD type, kept up to date from NsdManager callbacks.
 * onViewCreated installs the adapter and click listener, then starts discovery; onDestroyView
 * clears the binding and stops it. Found, lost and resolved services become ServiceTask or
 * ServiceRemover runnables run on the UI thread.
 */
package com.mibelio.litchi.vue

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.cardboard.ServiceAdapter
import app.cardboard.ServiceClickListener
import app.cardboard.ServiceTask
import com.mibelio.litchi.vue.databinding.FragmentSecondBinding
import tasks.ServiceRemover

/**
 * Lists the services of [serviceType] that network service discovery finds.
 */
class SecondFragment : Fragment() {
    private val tag = "SecondFragment"
    @JvmField var nsdManager: NsdManager? = null
    @JvmField var binding: FragmentSecondBinding? = null
    private val serviceType = "_litchistream._tcp."

    /**
     * A failed resolve is only logged, so nothing reaches the UI thread.
     */
    @JvmField val resolveListener: NsdManager.ResolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.e(tag, "Resolve failed: $errorCode")
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.d(tag, "Resolve Succeeded. $serviceInfo")
            activity?.runOnUiThread(ServiceTask(serviceInfo, this@SecondFragment))
        }
    }

    private val discoveryListener: NsdManager.DiscoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Log.d(tag, "Service discovery started")
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(tag, "Discovery stopped: $serviceType")
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(tag, "Service discovery success $service ${service.hashCode()}")

            // Only an exact type match, trailing dot included, is passed on; other services are
            // only logged.
            if (service.serviceType == serviceType) {
                activity?.runOnUiThread(ServiceTask(this@SecondFragment, service, 0))
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e(tag, "service lost: $service ${service.hashCode()}")
            // The list is scanned on the main thread, where the binding is nulled with the view.
            if (service.serviceType == serviceType) activity?.runOnUiThread {
                // If there is no adapter, the view is gone and there is nothing to remove.
                val adapter = binding?.listview?.adapter as ServiceAdapter? ?: return@runOnUiThread
                (0 until adapter.count).forEach {
                    val item = adapter.getItem(it)
                    // Items are matched by name only; the first match is removed and the scan
                    // stops, so duplicates need one loss event each.
                    if (item != null && item.serviceName.equals(service.serviceName)) {
                        // This code is already on the UI thread, so runOnUiThread runs the remover
                        // at once. The return that follows stops the loop from reading indices
                        // that may have shifted.
                        activity?.runOnUiThread(ServiceRemover(
                                this@SecondFragment,
                                item, 1)
                        )
                        return@runOnUiThread
                    }
                }
            }
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(tag, "Discovery failed: Error code:$errorCode")
            // Both failure callbacks only log and then call stopServiceDiscovery with this same
            // listener.
            nsdManager?.stopServiceDiscovery(this)
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(tag, "Discovery failed: Error code:$errorCode")
            nsdManager?.stopServiceDiscovery(this)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Non-null from here until onDestroyView; onViewCreated dereferences it with !!.
        binding = FragmentSecondBinding.bind(inflater.inflate(R.layout.fragment_second, container, false))

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The binding is cleared first, so UI tasks that run after teardown find no list.
        // Discovery is stopped only if onViewCreated set nsdManager.
        binding = null
        nsdManager?.stopServiceDiscovery(discoveryListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loss handler casts this adapter to ServiceAdapter and does nothing if it is missing.
        binding!!.listview.adapter = ServiceAdapter(requireContext())
        binding!!.listview.onItemClickListener = ServiceClickListener(this)
        // The manager is kept in a field so onDestroyView and the failure callbacks can stop
        // discovery with the same listener.
        nsdManager = requireContext().getSystemService(Context.NSD_SERVICE) as NsdManager
        Log.d(tag, "discoverServices...")
        nsdManager!!.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
