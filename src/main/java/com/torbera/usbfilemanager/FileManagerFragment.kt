package com.torbera.usbfilemanager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torbera.commons.BaseFragment
import databinding.FragmentFileManagerBinding

/** The file manager of the USB stick: partitions, then the files of the mounted one. */
class FileManagerFragment : BaseFragment() {
    private var binding: FragmentFileManagerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentFileManagerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val views = binding ?: return
        views.tvNoDevice.visibility = View.VISIBLE
        views.partitionsView.visibility = View.GONE
        views.filesView.visibility = View.GONE
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
